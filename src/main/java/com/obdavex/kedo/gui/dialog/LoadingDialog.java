/*
 * Shows a modal, undecorated loading dialog with the given message under an animated icon, plus a
 * counter of seconds waited and a close button. A background timer ticks once a second and hands
 * each update to the Swing event thread, and disposing the dialog stops that timer.
 */
package com.obdavex.kedo.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class LoadingDialog extends JDialog {
    private JLabel timeLabel;
    private int seconds = 0;
    private Timer timer;

    public LoadingDialog(JFrame parent, String message) {
        // Modal, so calling setVisible(true) blocks the caller until the dialog is hidden or
        // disposed.
        super(parent, true);
        setUndecorated(true);

        // 设置界面
        JPanel panel = new JPanel(new BorderLayout());
        JLabel label = new JLabel(message, SwingConstants.CENTER);
        label.setIcon(new ImageIcon(getClass().getResource("/icon/loading_dark.gif")));
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);

        // 计时
        timeLabel = new JLabel("已等待 0 秒", SwingConstants.CENTER);
        timeLabel.setFont(new Font("Dialog", Font.PLAIN, 16));

        // 关闭按钮
        JButton closeButton = new JButton("关闭");
        closeButton.addActionListener(e -> dispose());

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(timeLabel, BorderLayout.CENTER);
        bottomPanel.add(closeButton, BorderLayout.SOUTH);

        panel.add(label, BorderLayout.CENTER);
        panel.add(bottomPanel, BorderLayout.SOUTH);
        add(panel);

        setSize(220, 200);
        setLocationRelativeTo(parent);

        timer = new Timer();
        // The timer runs on its own thread, so the counter and label are changed only inside
        // invokeLater on the event thread. The first tick comes after 1000 ms, so the label reads
        // 0 for the first second.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> {
                    seconds++;
                    timeLabel.setText("已等待 " + seconds + " 秒");
                });
            }
        }, 1000, 1000);
    }

    @Override
    public void dispose() {
        // Cancelling ends the timer's non-daemon thread, which would otherwise keep ticking after
        // the dialog closes.
        if (timer != null) {
            timer.cancel();
        }
        super.dispose();
    }
}
