/*
 * Exercises two reusable Swing controls against a real frame. The drop-down notification's private
 * panel and countdown label are read by reflection to check retracting and countdown restarts, and
 * the Markdown dialog's size is checked. UI calls go through invokeAndWait, and every window is
 * disposed after each test.
 */
package com.obdavex.kedo.gui.component;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.util.ReflectUtil;

import com.obdavex.kedo.gui.dialog.DropDownNotification;

import java.awt.Dimension;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 自带演示的通用控件：下拉通知和 Markdown 对话框
 */
class ReusableControlsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own frame, which close
     * disposes along with the rest.
     */
    private final JFrame frame = new JFrame();

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** 倒计时 2 秒：下拉途中关闭能收回；每次显示都从 2 秒数起 */
    @Test
    void dropDownNotificationClosesMidwayAndCountsTheGivenSecondsEachTime() throws Exception {
        AtomicReference<DropDownNotification> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            frame.setSize(800, 600);
            frame.setVisible(true);
            // The second argument is the countdown in seconds, so the label below reads 2, then 1,
            // then 0.
            ref.set(new DropDownNotification(frame, 2));
        });
        DropDownNotification notification = ref.get();
        JPanel panel = (JPanel) ReflectUtil.getFieldValue(notification, "notificationPanel");
        JLabel countdown = (JLabel) ReflectUtil.getFieldValue(notification, "countdownLabel");
        show(notification);
        Thread.sleep(50);
        // 右上角的关闭按钮
        SwingUtilities.invokeAndWait(((JButton) ((JPanel) panel.getComponent(0)).getComponent(0))::doClick);
        Thread.sleep(1000);
        // After one second the panel must be back at y = -100, the retracted position, even though
        // it never fully came down.
        assertEquals(-100, panel.getY());

        show(notification);
        assertEquals("自动关闭: 2秒", countdown.getText());
        // Showing again with 1 s left must reset the count to 2 rather than continue from 1.
        waitText(countdown, "自动关闭: 1秒");
        show(notification);
        assertEquals("自动关闭: 2秒", countdown.getText());
        // 数完自动收回后再显示
        waitText(countdown, "自动关闭: 0秒");
        // Waits past the automatic retract so the next show starts from the hidden state.
        Thread.sleep(1000);
        show(notification);
        assertEquals("自动关闭: 2秒", countdown.getText());
    }

    @Test
    void markdownDialogShowsAt800By600() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            MarkdownDialog.showDialog(frame, "md", "# Title\n\nSome *text*.", 14);
        });
        // The dialog is found by title because showDialog returns no handle; the first dialog
        // titled md decides the result.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog dialog && "md".equals(dialog.getTitle())) {
                assertEquals(new Dimension(800, 600), dialog.getSize());
                return;
            }
        }
        throw new AssertionError("dialog not shown");
    }

    private static void show(DropDownNotification notification) throws Exception {
        SwingUtilities.invokeAndWait(() -> notification.showNotification("hello"));
    }

    private static void waitText(JLabel label, String text) throws Exception {
        // Polls every 50 ms for at most 100 rounds, about 5 seconds, reading the label off the
        // event thread; the final assert reports the last text seen.
        for (int i = 0; i < 100 && !text.equals(label.getText()); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, label.getText());
    }
}
