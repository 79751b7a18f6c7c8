/*
 * Static Swing helpers: one sizes a component to a fraction of the screen and centres it, the
 * other binds Esc on a dialog to a window-closing event.
 */
package com.obdavex.kedo.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * 窗口尺寸与按键
 */
public class ComponentUtil {

    /**
     * 首选尺寸设为屏幕宽高的给定比例，并放到屏幕中央
     */
    public static void setPreferSizeAndLocateToCenter(Component component, double widthRatio, double heightRatio) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Ratios are fractions of the screen, truncated to int; e.g. a 1920x1080 screen with 0.6
        // and 0.5 gives 1152x540.
        Dimension size = new Dimension((int) (screen.width * widthRatio), (int) (screen.height * heightRatio));
        component.setPreferredSize(size);
        component.setSize(size);
        // Centring offsets for that example: (1920-1152)/2 = 384 and (1080-540)/2 = 270.
        component.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
    }

    /**
     * Esc 关闭对话框（和点关闭按钮一样，按它的关闭方式处理）
     */
    public static void setESCKey(JDialog dialog) {
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeDialog");
        dialog.getRootPane().getActionMap().put("closeDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sending WINDOW_CLOSING instead of disposing lets the dialog's default close
                // operation and window listeners decide the outcome, as the close button would.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
    }
}
