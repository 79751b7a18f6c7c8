/*
 * Shows a window whose whole content is an AutoBrowserPanel and closes that panel before the
 * window goes away. The constructor builds and attaches the panel first, then titles, sizes and
 * shows the frame, and getAutoBrowserPanel hands the same panel to callers.
 */
package com.obdavex.kedo.gui.frame;

import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import lombok.SneakyThrows;

public class AutoBrowserFrame extends JFrame {
    AutoBrowserPanel autoBrowserPanel;

    public AutoBrowserFrame() {
        initBrowser();

        setTitle("自动化测试工具");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.8, 0.8);
        // Centers the frame on the screen from the size set on the line above.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public AutoBrowserPanel getAutoBrowserPanel() {
        return autoBrowserPanel;
    }

    private void initBrowser(){
        this.autoBrowserPanel = new AutoBrowserPanel();

        // 将自定义面板添加到窗口中心
        this.add(autoBrowserPanel.getContentPanel());

        // 关闭窗口时清理资源
        this.addWindowListener(new WindowAdapter() {
            // Lets a checked exception from the panel's close() leave windowClosing without a
            // throws clause.
            @SneakyThrows
            @Override
            public void windowClosing(WindowEvent e) {
                // The field is package-visible and can be reassigned, so it is checked before use.
                if (AutoBrowserFrame.this.autoBrowserPanel != null) {
                    AutoBrowserFrame.this.autoBrowserPanel.close();
                }
                dispose();
            }
        });
    }
}
