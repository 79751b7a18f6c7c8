/*
 * Shows a modal dialog with a wrapping, scrollable message, a Continue and a Cancel button, and
 * the remaining seconds appended to the title. Both constructors build the dialog and immediately
 * start a background java.util.Timer, so the countdown runs from construction, not from
 * showDialog. Each timer tick decrements remainingSeconds. It hands the title update, and at zero
 * the disposal, to the Swing event thread through invokeLater. showDialog blocks on the modal
 * setVisible until a button or the timeout disposes the dialog, then reads the flags the button
 * listeners set.
 */
package com.obdavex.kedo.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 改进版倒计时提醒组件
 * 功能特性：
 * 1. 多行消息自动换行显示，避免文本截断
 * 2. 支持自定义标题和消息内容
 * 3. 提供"继续"和"取消"按钮，用户可主动选择
 * 4. 倒计时结束自动关闭功能
 * 5. 模态对话框，阻止用户操作其他窗口
 * 6. 适用于需要用户确认的重要操作场景
 * 7. 兼容父窗口为JDialog或JFrame的情况
 * 8. 倒计时显示在标题栏，简洁清晰
 */

public class EnhancedCountdownReminder {

    private JDialog dialog; // 主对话框
    private JTextArea messageArea; // 多行消息区域
    private JButton continueButton; // 继续按钮
    private JButton cancelButton; // 取消按钮
    private Timer countdownTimer; // 倒计时计时器
    private int remainingSeconds; // 剩余秒数
    /**
     * Either button sets this; the timer tick checks it so that it stops itself once the user has
     * answered.
     */
    private boolean userResponded = false; // 用户是否已响应
    private String originalTitle; // 原始标题
    /**
     * Only Cancel sets this; together with userResponded it separates Continue (true, false),
     * Cancel (true, true) and timeout (false, false).
     */
    private boolean cancel;

    /**
     * 构造函数（父窗口为JDialog）
     * @param parent 父窗口（对话框）
     * @param title 对话框标题（显示在标题栏）
     * @param message 要显示的多行消息内容
     * @param timeoutSeconds 超时自动关闭的秒数
     */
    public EnhancedCountdownReminder(JDialog parent, String title, String message, int timeoutSeconds) {
        this.remainingSeconds = timeoutSeconds;
        this.originalTitle = title;

        // 创建模态对话框（阻止用户操作其他窗口）
        this.dialog = new JDialog(parent, buildTitleWithCountdown(), true);
        initializeComponents(parent, message);
        startCountdown();
    }

    /**
     * 构造函数（父窗口为JFrame）
     * @param parent 父窗口（应用主窗口）
     * @param title 对话框标题（显示在标题栏）
     * @param message 要显示的多行消息内容
     * @param timeoutSeconds 超时自动关闭的秒数
     */
    public EnhancedCountdownReminder(JFrame parent, String title, String message, int timeoutSeconds) {
        this.remainingSeconds = timeoutSeconds;
        this.originalTitle = title;

        // 使用JFrame作为父窗口创建模态对话框
        this.dialog = new JDialog(parent, buildTitleWithCountdown(), true);
        initializeComponents(parent, message);
        startCountdown();
    }

    /**
     * 是否选择了取消选项
     * @return true 表示用户选择了取消
     */
    public boolean isCancel() {
        return cancel;
    }

    /**
     * 构建包含倒计时的标题
     * @return 带倒计时的标题字符串
     */
    private String buildTitleWithCountdown() {
        return originalTitle + " (" + remainingSeconds + "秒)";
    }

    /**
     * 初始化组件和布局
     * @param parent 父窗口
     * @param message 消息内容
     */
    private void initializeComponents(Component parent, String message) {
        // 设置对话框布局
        dialog.setLayout(new BorderLayout(10, 10));
        // The title-bar close button does nothing, so the dialog closes only through the two
        // buttons or the timeout, which keeps the outcome to those three cases.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // 设置对话框固定大小
        dialog.setSize(450, 250);
        dialog.setLocationRelativeTo(parent);

        // 创建并配置消息文本区域
        messageArea = new JTextArea(message);
        messageArea.setEditable(false); // 只读模式
        messageArea.setLineWrap(true); // 启用自动换行
        messageArea.setWrapStyleWord(true); // 按单词换行，避免单词截断
        messageArea.setFont(new Font("微软雅黑", Font.PLAIN, 14));
        messageArea.setBackground(dialog.getBackground()); // 使背景与对话框一致
        messageArea.setMargin(new Insets(10, 15, 10, 15)); // 设置内边距

        // 将消息区域放入滚动面板（防止极长文本显示不全）
        JScrollPane scrollPane = new JScrollPane(messageArea);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        // 创建按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        // 创建继续按钮（继续操作）
        continueButton = new JButton("继续");
        continueButton.setPreferredSize(new Dimension(100, 35));
        continueButton.addActionListener(e -> {
            userResponded = true;
            dialog.dispose(); // 关闭对话框
        });

        // 创建取消按钮（终止操作）
        cancelButton = new JButton("取消");
        cancelButton.setPreferredSize(new Dimension(100, 35));
        cancelButton.addActionListener(e -> {
            userResponded = true;
            cancel = true;
            dialog.dispose(); // 关闭对话框
        });

        // 添加按钮到面板
        buttonPanel.add(continueButton);
        buttonPanel.add(cancelButton);

        // 将组件添加到对话框
        dialog.add(scrollPane, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * 启动倒计时计时器
     * 每秒更新标题栏中的倒计时，超时后自动关闭
     */
    private void startCountdown() {
        countdownTimer = new Timer();
        // run executes on the Timer's own thread, not the Swing event thread, which is why every
        // Swing call below goes through invokeLater; the first run comes after 1 s, then every 1
        // s.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // After a button has disposed the dialog, the next tick cancels the timer instead
                // of changing the title again.
                if (userResponded) {
                    countdownTimer.cancel();
                    return;
                }

                // With a 15 s timeout the title reads "(15秒)" at creation, "(14秒)" after 1 s, and
                // reaches "(0秒)" at 15 s, when the dialog is disposed.
                remainingSeconds--;

                // 更新对话框标题中的倒计时显示
                SwingUtilities.invokeLater(() ->
                        dialog.setTitle(buildTitleWithCountdown())
                );

                // Using <= also covers a timeout of zero or less: the first tick drops the value
                // below one and closes the dialog after 1 s.
                if (remainingSeconds <= 0) {
                    // 超时自动关闭
                    SwingUtilities.invokeLater(() -> dialog.dispose());
                    countdownTimer.cancel();
                }
            }
        }, 1000, 1000); // 每秒执行一次
    }

    /**
     * 显示对话框并等待用户响应
     * @return true 表示用户选择继续，false 表示用户取消或超时
     */
    public boolean showDialog() {
        // A timeout leaves userResponded false and Cancel sets cancel, so only Continue returns
        // true; isCancel tells a cancel from a timeout.
        dialog.setVisible(true); // 显示对话框并阻塞直到关闭
        return userResponded && !cancel;
    }

    /**
     * 测试方法：演示组件使用
     * @param args 命令行参数
     */
    public static void main(String[] args) {
        // The demo builds its frame on the event thread; each click creates a new 15 s reminder
        // and then reports the result.
        SwingUtilities.invokeLater(() -> {
            // 创建主测试窗口
            JFrame frame = new JFrame("测试窗口");
            frame.setSize(400, 300);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLocationRelativeTo(null);

            // 创建触发按钮
            JButton showDialogButton = new JButton("显示改进版倒计时提醒");
            showDialogButton.addActionListener(e -> {
                // 多行测试消息
                String longMessage = "这是一条多行消息示例，用于测试自动换行功能。\n\n" +
                        "当消息内容较长时，JTextArea可以自动换行显示，确保所有内容都能完整展示。\n" +
                        "倒计时现在显示在标题栏，使界面更加简洁。\n\n" +
                        "请确认您要继续执行此操作吗？";

                // 创建并显示对话框
                EnhancedCountdownReminder reminder = new EnhancedCountdownReminder(frame, "操作确认", longMessage, 15);
                // This call blocks inside the action listener; the modal dialog runs its own event
                // loop meanwhile, so the title updates from invokeLater are still processed.
                boolean result = reminder.showDialog();

                // 显示结果
                JOptionPane.showMessageDialog(frame,
                        result ? "用户选择了继续" : "用户取消或超时");
            });

            // 配置主窗口布局
            frame.setLayout(new BorderLayout());
            frame.add(showDialogButton, BorderLayout.CENTER);
            frame.setVisible(true);
        });
    }
}
