/*
 * Shows a message in a blue panel on the parent frame's popup layer: it slides down from above the
 * top edge, counts down once per second, then slides back up. showNotification sizes and resets
 * the panel and starts a 10 ms Swing timer that moves it down. When the panel settles, that timer
 * starts the one-second countdown timer, which calls slideUpNotification at zero. The close button
 * jumps straight to the slide-up step. The three timers share yPosition, countdown and panelWidth,
 * and stopAllTimers runs before each new animation so that one timer at a time moves the panel.
 */
package com.obdavex.kedo.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * 下拉提示信息组件（Windows通知栏风格）
 * 功能：
 * 1. 从界面上方下拉显示通知消息
 * 2. 5秒自动关闭并缩回
 * 3. 支持自定义消息长度和自动宽度调整
 * 4. 提供右上角关闭按钮
 * 5. 平滑动画过渡效果
 * 6. 自动倒计时显示
 */
public class DropDownNotification {
    private JPanel notificationPanel; // 通知面板
    private JLabel messageLabel; // 消息标签
    private JLabel countdownLabel; // 倒计时标签
    private Timer slideDownTimer; // 下拉动画定时器
    private Timer countdownTimer; // 倒计时定时器
    private Timer slideUpTimer; // 上推动画定时器
    /**
     * -100 equals the panel height used in every setBounds call, so at this y the panel lies
     * wholly above the visible area.
     */
    private int yPosition = -100; // 初始Y位置（隐藏在上方）
    private int countdown = 5; // 倒计时秒数，默认5秒
    /**
     * countdown is the value that ticks down; countdownSeconds is the start value it is reset from
     * on each show and after each slide-up.
     */
    private int countdownSeconds = 5; // 每次显示从这个秒数开始倒计时
    private JFrame parentFrame; // 父窗口引用
    private int panelWidth = 400; // 面板初始宽度

    /**
     * 构造函数
     * @param frame 父窗口引用（用于定位和添加图层）
     */
    public DropDownNotification(JFrame frame) {
        this.parentFrame = frame;
        createNotificationPanel();
    }

    /**
     * 构造函数（支持自定义倒计时）
     * @param frame 父窗口引用
     * @param countdownSeconds 倒计时秒数
     */
    public DropDownNotification(JFrame frame, int countdownSeconds) {
        this.parentFrame = frame;
        this.countdown = countdownSeconds; // 设置自定义倒计时
        this.countdownSeconds = countdownSeconds;
        createNotificationPanel();
    }

    /**
     * 创建通知面板及其组件
     */
    private void createNotificationPanel() {
        // 创建主面板
        notificationPanel = new JPanel(new BorderLayout());
        notificationPanel.setBackground(new Color(70, 130, 180)); // 蓝色背景
        notificationPanel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));

        // 创建右上角关闭按钮
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(false);
        JButton closeButton = new JButton("×");
        closeButton.setFont(new Font("Arial", Font.BOLD, 16));
        closeButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        closeButton.setContentAreaFilled(false);
        closeButton.setForeground(Color.WHITE);
        closeButton.setFocusPainted(false);
        closeButton.addActionListener(e -> slideUpNotification()); // 点击关闭通知

        // 将关闭按钮添加到顶部面板
        topPanel.add(closeButton, BorderLayout.EAST);
        notificationPanel.add(topPanel, BorderLayout.NORTH);

        // 创建消息标签（居中显示）
        messageLabel = new JLabel("", SwingConstants.CENTER);
        messageLabel.setFont(new Font("微软雅黑", Font.BOLD, 16));
        messageLabel.setForeground(Color.WHITE);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        notificationPanel.add(messageLabel, BorderLayout.CENTER);

        // 创建倒计时标签（底部显示）
        countdownLabel = new JLabel("", SwingConstants.CENTER);
        countdownLabel.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        countdownLabel.setForeground(Color.WHITE);
        countdownLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        notificationPanel.add(countdownLabel, BorderLayout.SOUTH);

        // 添加到父窗口的POPUP_LAYER图层（确保显示在最上层）
        parentFrame.getLayeredPane().add(notificationPanel, JLayeredPane.POPUP_LAYER);
    }

    /**
     * 显示通知消息
     * @param message 要显示的消息内容
     */
    public void showNotification(String message) {
        // 计算消息所需宽度
        FontMetrics fm = messageLabel.getFontMetrics(messageLabel.getFont());
        int messageWidth = fm.stringWidth(message);
        // The width is the text width plus 100 px, at least 300 and at most the frame width minus
        // 40; e.g. 150 px of text gives 300, and 500 px gives 600, under an 800 px frame's cap of
        // 760.
        panelWidth = Math.min(Math.max(messageWidth + 100, 300), parentFrame.getWidth() - 40);

        // 设置消息和倒计时
        messageLabel.setText(message);
        countdown = countdownSeconds;
        countdownLabel.setText("自动关闭: " + countdown + "秒");

        // 重置位置到屏幕上方
        yPosition = -100;

        // 计算水平居中位置
        int xPosition = (parentFrame.getWidth() - panelWidth) / 2;
        // The panel is centered horizontally, e.g. an 800 px frame and a 300 px panel give x =
        // 250.
        notificationPanel.setBounds(xPosition, yPosition, panelWidth, 100); // 高度为100

        // 停止所有可能正在运行的定时器
        stopAllTimers();

        // 下拉动画
        slideDownTimer = new Timer(10, e -> {
            yPosition += 5;
            // Each 10 ms tick moves 5 px, so going from -100 to 20 takes 24 ticks, about 240 ms,
            // and the clamp stops the panel exactly 20 px below the top.
            if (yPosition >= 20) {
                yPosition = 20;
                slideDownTimer.stop();
                // 启动倒计时
                startCountdown();
            }
            notificationPanel.setBounds(xPosition, yPosition, panelWidth, 100);
        });
        slideDownTimer.start();
    }

    /**
     * 启动倒计时
     */
    private void startCountdown() {
        // Each tick decrements before showing the value, so from 5 the label reads 4, 3, 2, 1, 0
        // and the slide-up starts five seconds after the panel settles.
        countdownTimer = new Timer(1000, e -> {
            countdown--; // 每秒减少1
            countdownLabel.setText("自动关闭: " + countdown + "秒"); // 更新倒计时显示

            if (countdown <= 0) {
                countdownTimer.stop();
                slideUpNotification(); // 倒计时归零时关闭通知
            }
        });
        countdownTimer.start();
    }

    /**
     * 隐藏通知（上推动画）
     */
    private void slideUpNotification() {
        // x is recomputed from the current frame width, so a frame resized since the show makes
        // the panel recenter as it slides up.
        int xPosition = (parentFrame.getWidth() - panelWidth) / 2;

        // The close button can call this during slide-down or countdown; those timers are stopped
        // so that only this one moves the panel.
        stopAllTimers();
        slideUpTimer = new Timer(10, e -> {
            yPosition -= 5;
            // This mirrors the slide-down: 5 px per 10 ms, 24 ticks from 20 back to -100, where
            // the panel is fully hidden.
            if (yPosition <= -100) {
                yPosition = -100;
                slideUpTimer.stop();
                // The countdown is reset to the value given in the constructor or setCountdown.
                countdown = countdownSeconds; // 重置倒计时（为下次显示准备）
            }
            notificationPanel.setBounds(xPosition, yPosition, panelWidth, 100);
        });
        slideUpTimer.start();
    }

    /**
     * 停止所有定时器（统一管理）
     */
    private void stopAllTimers() {
        // The null checks are needed because each timer is created only when its phase is first
        // reached.
        if (slideDownTimer != null) slideDownTimer.stop();
        if (countdownTimer != null) countdownTimer.stop();
        if (slideUpTimer != null) slideUpTimer.stop();
    }

    // 设置自定义倒计时
    public void setCountdown(int seconds) {
        // The running countdown tick reads this field, so a call during a countdown also changes
        // the current remaining value, not just the next show.
        this.countdown = seconds;
        this.countdownSeconds = seconds;
    }


}
