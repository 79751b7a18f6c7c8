/*
 * Edits the push-notification settings held by the ConfigUtil singleton: keys, webhooks, secrets
 * and tokens for seven channels, five notification checkboxes and a size limit in MB. The
 * constructor builds the form and then loadConfig copies the current values into it. Save
 * validates the limit, writes every field back trimmed, refreshes MessageManageHelper and persists
 * App.config, closing only when that succeeds. Each channel's test button builds a sender from the
 * text currently in the fields through require, so unsaved values can be tried, and sends one
 * message on a background thread.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.enums.MessageTypeEnum;
import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.message.MessageSender;
import com.obdavex.client.message.impl.BarkMessageSenderImpl;
import com.obdavex.client.message.impl.DingtalkMessageSenderImpl;
import com.obdavex.client.message.impl.FeishuMessageSenderImpl;
import com.obdavex.client.message.impl.QiweiMessageSenderImpl;
import com.obdavex.client.message.impl.ServerJiangMessageSenderImpl;
import com.obdavex.client.message.impl.TelegramMessageSenderImpl;
import com.obdavex.client.message.impl.XizhiMessageSenderImpl;
import com.obdavex.client.model.MessageItem;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.kedo.App;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 消息通知设置（F5）：七个推送渠道的 key / webhook、通知开关和大小限制，每个渠道一个测试按钮。
 * 规则与网页版的 update/testNotify 相同。
 */
public class NotifySettingDialog extends JDialog {

    /**
     * Fixed once at class initialization from the language setting then in effect.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    private final ConfigUtil configUtil = ConfigUtil.getInstance();

    final JTextField xizhiKeyTextField = new JTextField(30);
    final JTextField serverJiangTextField = new JTextField(30);
    final JTextField qiweiKeyTextField = new JTextField(30);
    final JTextField barkKeyTextField = new JTextField(30);
    final JTextField dingdingWebhookTextField = new JTextField(30);
    final JTextField dingdingSecretTextField = new JTextField(30);
    final JTextField feishuWebhookTextField = new JTextField(30);
    final JTextField feishuSecretTextField = new JTextField(30);
    final JTextField telegramTokenTextField = new JTextField(30);
    final JTextField telegramChatIdTextField = new JTextField(30);
    final JCheckBox videoNotifyCheckBox = new JCheckBox(res.getString("notifyVideo"));
    final JCheckBox audioNotifyCheckBox = new JCheckBox(res.getString("notifyAudio"));
    final JCheckBox imageNotifyCheckBox = new JCheckBox(res.getString("notifyImage"));
    final JCheckBox batchExtractFinishCheckBox = new JCheckBox(res.getString("notifyBatchExtractFinish"));
    final JCheckBox batchTaskExtractFinishCheckBox = new JCheckBox(res.getString("notifyBatchTaskExtractFinish"));
    final JTextField limitSizeTextField = new JTextField(8);
    final JButton saveButton = new JButton(res.getString("save"));
    /**
     * Kept as a field only for the one channel that passes its own button to the button-taking
     * overload of testButton; every other test button is created inside testButton.
     */
    final JButton qiweiTestButton = new JButton(res.getString("notifyTest"));

    public NotifySettingDialog() {
        super(App.mainFrame, res.getString("notificationSettings"));
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.5, 0.7);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setESCKey(this);
        setLayout(new BorderLayout(8, 8));
        add(new JScrollPane(buildContentPanel()), BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);
        // Cancel disposes without calling saveConfig, so edits made after this load are dropped.
        loadConfig();
    }

    private JPanel buildContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        // row advances once per addRow; the checkbox loop continues from the value left here, so
        // the checkboxes sit below the last text row.
        int row = 0;
        // The sender is built inside a Supplier, so the key is read when the test button is
        // clicked, not when the form is built.
        addRow(panel, c, row++, "notifyXizhiKey", xizhiKeyTextField,
                testButton(() -> new XizhiMessageSenderImpl(require(xizhiKeyTextField, "notifyXizhiKey")), "息知测试发送标题", "息知测试发送内容", MessageTypeEnum.test));
        // Unlike the other channels, this test message is sent with MessageTypeEnum.download.
        addRow(panel, c, row++, "notifyServerJiangKey", serverJiangTextField,
                testButton(() -> new ServerJiangMessageSenderImpl(require(serverJiangTextField, "notifyServerJiangKey")), "server酱测试发送标题", "server酱测试发送内容", MessageTypeEnum.download));
        addRow(panel, c, row++, "notifyQiweiKey", qiweiKeyTextField,
                testButton(qiweiTestButton, () -> new QiweiMessageSenderImpl(require(qiweiKeyTextField, "notifyQiweiKey")), "测试发送标题", "kedou测试发送内容", MessageTypeEnum.test));
        addRow(panel, c, row++, "notifyBarkKey", barkKeyTextField,
                testButton(() -> new BarkMessageSenderImpl(require(barkKeyTextField, "notifyBarkKey")), "测试发送标题", "kedou测试发送内容", MessageTypeEnum.test));
        // This channel needs both the webhook and the secret filled; require checks the webhook
        // first, so that is the one reported when both are blank, and the secret's own row gets no
        // button.
        addRow(panel, c, row++, "notifyDingdingWebhook", dingdingWebhookTextField,
                testButton(() -> new DingtalkMessageSenderImpl(require(dingdingWebhookTextField, "notifyDingdingWebhook"), require(dingdingSecretTextField, "notifyDingdingSecret")), "测试发送标题", "kedou测试发送内容", MessageTypeEnum.test));
        addRow(panel, c, row++, "notifyDingdingSecret", dingdingSecretTextField, null);
        // Same pairing as above: one test button covers the webhook and secret rows.
        addRow(panel, c, row++, "notifyFeishuWebhook", feishuWebhookTextField,
                testButton(() -> new FeishuMessageSenderImpl(require(feishuWebhookTextField, "notifyFeishuWebhook"), require(feishuSecretTextField, "notifyFeishuSecret")), "测试发送标题", "kedou测试发送内容", MessageTypeEnum.test));
        addRow(panel, c, row++, "notifyFeishuSecret", feishuSecretTextField, null);
        // Token and chat id are both required for the test; the chat id row has no button.
        addRow(panel, c, row++, "notifyTelegramToken", telegramTokenTextField,
                testButton(() -> new TelegramMessageSenderImpl(require(telegramTokenTextField, "notifyTelegramToken"), require(telegramChatIdTextField, "notifyTelegramChatId")), "测试发送标题", "kedou测试发送内容", MessageTypeEnum.test));
        addRow(panel, c, row++, "notifyTelegramChatId", telegramChatIdTextField, null);
        // Entered as text and checked only when saving, in saveConfig.
        addRow(panel, c, row++, "notifyLimitSizeMB", limitSizeTextField, null);
        for (JCheckBox checkBox : new JCheckBox[]{videoNotifyCheckBox, audioNotifyCheckBox, imageNotifyCheckBox,
                batchExtractFinishCheckBox, batchTaskExtractFinishCheckBox}) {
            // gridx and gridwidth are set per checkbox because c still carries the values of the
            // last addRow call; width 3 spans the label, field and button columns.
            c.gridx = 0;
            c.gridy = row++;
            c.gridwidth = 3;
            panel.add(checkBox, c);
        }
        return panel;
    }

    /**
     * Lays one row into the three-column grid: label at column 0 with no extra width, field at
     * column 1 with weightx 1 so it takes the spare width, and the optional button at column 2. A
     * null button leaves column 2 empty, which the secret, chat id and limit rows use. c is shared
     * across calls, so each value that varies is reset here.
     */
    private void addRow(JPanel panel, GridBagConstraints c, int row, String labelKey, JComponent field, JButton button) {
        c.gridy = row;
        c.gridwidth = 1;
        c.gridx = 0;
        c.weightx = 0;
        panel.add(new JLabel(res.getString(labelKey)), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(field, c);
        if (button != null) {
            c.gridx = 2;
            c.weightx = 0;
            panel.add(button, c);
        }
    }

    /**
     * Convenience overload that creates a fresh button labelled with the notifyTest text.
     */
    private JButton testButton(Supplier<MessageSender> senderSupplier, String title, String content, MessageTypeEnum type) {
        return testButton(new JButton(res.getString("notifyTest")), senderSupplier, title, content, type);
    }

    /**
     * 用输入框里当前的值（未保存也可以）发一条测试消息，在后台发送，结果用提示框告诉用户
     */
    private JButton testButton(JButton button, Supplier<MessageSender> senderSupplier, String title, String content, MessageTypeEnum type) {
        button.addActionListener(e -> {
            MessageSender sender;
            try {
                // require throws IllegalArgumentException for a blank field; catching it here
                // shows the localized message and sends nothing.
                sender = senderSupplier.get();
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), res.getString("message"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            MessageItem messageItem = new MessageItem()
                    .setTitle(title)
                    .setContent(content)
                    .setCreateTime(new Date())
                    .setType(type);
            // Disabled until the send returns, so one click sends one test; it is re-enabled on
            // the event thread after send gives its result.
            button.setEnabled(false);
            BackGroundUtil.doBackground(() -> {
                // send runs on the background thread so the call does not block the event thread;
                // its boolean result picks both the message text and the icon type.
                boolean ok = sender.send(messageItem);
                SwingUtilities.invokeLater(() -> {
                    button.setEnabled(true);
                    JOptionPane.showMessageDialog(this, res.getString(ok ? "notifyTestSent" : "notifyTestFailed"),
                            res.getString("message"), ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
                });
            });
        });
        return button;
    }

    /**
     * Returns the trimmed text, e.g. "  abc " gives "abc"; blank text throws with the localized
     * label name substituted into the notifyKeyRequired pattern.
     */
    private static String require(JTextField textField, String labelKey) {
        String value = StrUtil.trim(textField.getText());
        if (StrUtil.isBlank(value)) {
            throw new IllegalArgumentException(res.getString("notifyKeyRequired").formatted(res.getString(labelKey)));
        }
        return value;
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // The dialog closes only when saveConfig accepts the input; on a rejected limit it stays
        // open with the user's edits.
        saveButton.addActionListener(e -> {
            if (saveConfig()) {
                dispose();
            }
        });
        JButton cancelButton = new JButton(res.getString("cancel"));
        cancelButton.addActionListener(e -> dispose());
        panel.add(saveButton);
        panel.add(cancelButton);
        return panel;
    }

    private void loadConfig() {
        xizhiKeyTextField.setText(configUtil.getXizhiKey());
        serverJiangTextField.setText(configUtil.getServerJiangKey());
        qiweiKeyTextField.setText(configUtil.getQiweiKey());
        barkKeyTextField.setText(configUtil.getBarkKey());
        dingdingWebhookTextField.setText(configUtil.getDingdingWebhook());
        dingdingSecretTextField.setText(configUtil.getDingdingSecret());
        feishuWebhookTextField.setText(configUtil.getFeishuWebhook());
        feishuSecretTextField.setText(configUtil.getFeishuSecret());
        telegramTokenTextField.setText(configUtil.getTelegramToken());
        telegramChatIdTextField.setText(configUtil.getTelegramChatId());
        videoNotifyCheckBox.setSelected(configUtil.isVideoNotify());
        audioNotifyCheckBox.setSelected(configUtil.isAudioNotify());
        imageNotifyCheckBox.setSelected(configUtil.isImageNotify());
        batchExtractFinishCheckBox.setSelected(configUtil.isBatchExtractFinishNotify());
        batchTaskExtractFinishCheckBox.setSelected(configUtil.isBatchTaskExtractFinishNotify());
        // The limit is shown as plain integer text, which saveConfig parses back.
        limitSizeTextField.setText(String.valueOf(configUtil.getNotifyLimitSizeMB()));
    }

    /**
     * 大小限制须为不小于 0 的整数（与网页版相同），否则提示并不保存；保存后重新载入生效的推送渠道
     */
    private boolean saveConfig() {
        // Trimmed first, so " 5 " is accepted as 5 while "-1" or "1.5" is rejected; parseInt runs
        // only on text that isInteger accepted.
        String limit = StrUtil.trim(limitSizeTextField.getText());
        if (!NumberUtil.isInteger(limit) || Integer.parseInt(limit) < 0) {
            JOptionPane.showMessageDialog(this, res.getString("notifyLimitSizeInvalid"), res.getString("message"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // Nothing is written until the limit passes, so a rejected save leaves every setting
        // unchanged; blank fields are stored as empty strings.
        configUtil.setXizhiKey(StrUtil.trim(xizhiKeyTextField.getText()));
        configUtil.setServerJiang(StrUtil.trim(serverJiangTextField.getText()));
        configUtil.setQiweiKey(StrUtil.trim(qiweiKeyTextField.getText()));
        configUtil.setBarkKey(StrUtil.trim(barkKeyTextField.getText()));
        configUtil.setDingdingWebhook(StrUtil.trim(dingdingWebhookTextField.getText()));
        configUtil.setDingdingSecret(StrUtil.trim(dingdingSecretTextField.getText()));
        configUtil.setFeishuWebhook(StrUtil.trim(feishuWebhookTextField.getText()));
        configUtil.setFeishuSecret(StrUtil.trim(feishuSecretTextField.getText()));
        configUtil.setTelegramToken(StrUtil.trim(telegramTokenTextField.getText()));
        configUtil.setTelegramChatId(StrUtil.trim(telegramChatIdTextField.getText()));
        configUtil.setVideoNotify(videoNotifyCheckBox.isSelected());
        configUtil.setAudioNotify(audioNotifyCheckBox.isSelected());
        configUtil.setImageNotify(imageNotifyCheckBox.isSelected());
        configUtil.setBatchExtractFinishNotify(batchExtractFinishCheckBox.isSelected());
        configUtil.setBatchTaskExtractFinishNotify(batchTaskExtractFinishCheckBox.isSelected());
        configUtil.setNotifyLimitSizeMB(Integer.parseInt(limit));
        // Called after all setters so it reads the new channel values; App.config.save then
        // persists them.
        MessageManageHelper.updateMessageInfo();
        App.config.save();
        return true;
    }
}
