/*
 * Modal dialog that shows the logged-in account's details and lets the user request a verification
 * code and set a new password. The constructor lays out an info panel and a password panel with
 * one shared GridBagConstraints. It pre-fills the username from the saved login JSON and then
 * calls loadUserInfo. Each server call runs through BackGroundUtil.doBackground and hands its
 * result back with SwingUtilities.invokeLater, so labels and message boxes are only touched on the
 * event thread. A 403 while loading, or a successful password change, clears the login token and
 * switches the top menu back to its logged-out state through markLogout.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.AuthenticationResponse;
import com.obdavex.client.model.FindPasswordRequest;
import com.obdavex.client.model.UserInfo;
import com.obdavex.common.component.Result;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.component.TopMenuBar;
import com.obdavex.kedo.utils.BackGroundUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * 用户信息与修改密码，规则同网页版的 getAccount / sendAccountVerCode / changeAccountPassword
 */
@Slf4j
public class UserDialog extends JDialog {

    /**
     * The bundle's locale is picked once, when the class is loaded, from the language index in
     * App.config; changing the language afterwards does not affect dialogs of this class.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * Spans both columns under the info rows and shows the not-logged-in, expired or failure text
     * from loadUserInfo; the single space keeps the row's height before any text is set.
     */
    final JLabel messageLabel = new JLabel(" ");
    /**
     * These five value labels start as "-" and are only overwritten when loadUserInfo gets user
     * data back; on any failure they keep that placeholder.
     */
    final JLabel usernameLabel = new JLabel("-");
    final JLabel userLevelLabel = new JLabel("-");
    final JLabel vipExpireTimeLabel = new JLabel("-");
    final JLabel todayScoreLabel = new JLabel("-");
    final JLabel shareScoreLabel = new JLabel("-");
    /**
     * Separate from the read-only username label: it is pre-filled from the saved login data, can
     * be edited, and is read by both sendVerCode and changePassword.
     */
    final JTextField pwdUsernameTextField = new JTextField(18);
    final JPasswordField newPasswordField = new JPasswordField(18);
    final JTextField verCodeTextField = new JTextField(18);

    public UserDialog() {
        super(App.mainFrame, res.getString("userInfo"));
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 4, 16));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        // addRow sets gridx, gridy and weightx on the shared constraints but never gridwidth, so
        // these rows rely on gridwidth still being its default of 1.
        int row = 0;
        addRow(infoPanel, c, row++, res.getString("loginUsername"), usernameLabel);
        addRow(infoPanel, c, row++, res.getString("userLevel"), userLevelLabel);
        addRow(infoPanel, c, row++, res.getString("userVipExpireTime"), vipExpireTimeLabel);
        addRow(infoPanel, c, row++, res.getString("userTodayScore"), todayScoreLabel);
        addRow(infoPanel, c, row++, res.getString("userShareScore"), shareScoreLabel);
        c.gridx = 0;
        c.gridy = row;
        // The message label spans both columns, which leaves gridwidth at 2 on the shared
        // constraints; that is why it is reset before the password rows.
        c.gridwidth = 2;
        infoPanel.add(messageLabel, c);

        JPanel pwdPanel = new JPanel(new GridBagLayout());
        pwdPanel.setBorder(BorderFactory.createTitledBorder(res.getString("userChangePassword")));
        // Reset from the 2 left by the message label; otherwise every password row's label would
        // span both columns and push its field aside.
        c.gridwidth = 1;
        // Row numbering restarts because the password rows go into a separate GridBag panel.
        row = 0;
        addRow(pwdPanel, c, row++, res.getString("loginUsername"), pwdUsernameTextField);
        addRow(pwdPanel, c, row++, res.getString("userNewPassword"), newPasswordField);
        addRow(pwdPanel, c, row++, res.getString("userVerCode"), verCodeTextField);
        JPanel pwdButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton sendVerCodeButton = new JButton(res.getString("userSendVerCode"));
        sendVerCodeButton.addActionListener(e -> sendVerCode());
        JButton changePasswordButton = new JButton(res.getString("userChangePassword"));
        changePasswordButton.addActionListener(e -> changePassword());
        pwdButtonPanel.add(sendVerCodeButton);
        pwdButtonPanel.add(changePasswordButton);
        // Like the message label, the button row spans both columns, under the three password
        // rows.
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        pwdPanel.add(pwdButtonPanel, c);

        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        center.add(infoPanel, BorderLayout.NORTH);
        center.add(pwdPanel, BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton(res.getString("close"));
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(closeButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // Only a JSON object string is parsed; anything else, including null or an empty value,
        // leaves the username field empty.
        String saved = App.config.getUserInfo();
        if (JSONUtil.isTypeJSONObject(saved)) {
            pwdUsernameTextField.setText(JSONUtil.parseObj(saved).getStr("username"));
        }
        // pack must come before setLocationRelativeTo so the dialog's final size is known when it
        // is centred on the main frame.
        pack();
        setLocationRelativeTo(App.mainFrame);
        // Loading starts before the caller makes the modal dialog visible; the result is posted
        // with invokeLater and applied once the event thread runs it.
        loadUserInfo();
    }

    /**
     * Puts a label in column 0 and the field in column 1, which takes all extra width through
     * weightx 1; the constraints object is mutated, so later calls see the values left here.
     */
    private void addRow(JPanel panel, GridBagConstraints c, int row, String label, JComponent field) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(field, c);
    }

    /**
     * 未登录时只提示；服务器答 403 时清掉 token 并把菜单改回“登录”
     */
    private void loadUserInfo() {
        // Without a login no request is sent, and the value labels stay "-".
        if (!App.config.isLogin()) {
            messageLabel.setText(res.getString("userNotLogin"));
            return;
        }
        BackGroundUtil.doBackground(() -> {
            // The two locals end in one of two states: data set with no message, or a message with
            // no data (403, an unsuccessful result, empty data, or an exception).
            String message = null;
            UserInfo userInfo = null;
            try {
                Result<UserInfo> result = UserServiceClient.INSTANCE.getUserInfo();
                // The 403 check comes before isSuccess, so an expired login clears the token and
                // resets the menu instead of only showing the server's message.
                if (result.getCode() == 403) {
                    App.config.setLoginToken(null);
                    markLogout();
                    message = res.getString("userLoginExpired");
                } else if (!result.isSuccess() || result.getData() == null) {
                    // The server's message is preferred; a blank or null message falls back to the
                    // localised failure text.
                    message = StrUtil.blankToDefault(result.getMessage(), res.getString("userInfoFailed"));
                } else {
                    userInfo = result.getData();
                }
            } catch (Exception e) {
                log.warn("get user info fail", e);
                message = StrUtil.blankToDefault(e.getMessage(), res.getString("userInfoFailed"));
            }
            // Copies into effectively final locals because message and userInfo are reassigned
            // above, and a lambda can only capture effectively final variables.
            UserInfo info = userInfo;
            String text = message;
            SwingUtilities.invokeLater(() -> {
                // Null data means one of the failure branches ran, so only the message is shown.
                if (info == null) {
                    messageLabel.setText(text);
                    return;
                }
                // text() turns null or blank values into "-" and calls toString on the rest, so
                // numeric or date fields need no special handling.
                usernameLabel.setText(text(info.getUsername()));
                userLevelLabel.setText(text(info.getUserLevel()));
                vipExpireTimeLabel.setText(text(info.getVipExpireTime()));
                todayScoreLabel.setText(text(info.getTodayScore()));
                shareScoreLabel.setText(text(info.getShareScore()));
            });
        });
    }

    private void sendVerCode() {
        // Validated on the event thread before any background work, so a blank username only shows
        // a message box.
        String username = StrUtil.trim(pwdUsernameTextField.getText());
        if (StrUtil.isBlank(username)) {
            showMessage(res.getString("userUsernameRequired"));
            return;
        }
        BackGroundUtil.doBackground(() -> {
            try {
                // The second argument is a fixed purpose value sent with the request; success is
                // reported whenever the call returns without throwing.
                UserServiceClient.INSTANCE.sendVerCode(username, "修改密码");
                showMessageLater(res.getString("userVerCodeSent"));
            } catch (Exception e) {
                log.warn("send ver code fail", e);
                // The failure fallback reuses the password-change failure text because the code is
                // only sent for changing the password.
                showMessageLater(StrUtil.blankToDefault(e.getMessage(), res.getString("userChangePasswordFailed")));
            }
        });
    }

    /**
     * 改密成功后清登录缓存、清 token，菜单改回“登录”，需要重新登录
     */
    private void changePassword() {
        String username = StrUtil.trim(pwdUsernameTextField.getText());
        // Unlike the username and the code, the new password is not trimmed, so leading or
        // trailing spaces are kept; a password of only spaces still counts as blank and is
        // rejected.
        String newPassword = new String(newPasswordField.getPassword());
        String verCode = StrUtil.trim(verCodeTextField.getText());
        if (StrUtil.isBlank(username) || StrUtil.isBlank(newPassword) || StrUtil.isBlank(verCode)) {
            showMessage(res.getString("userChangePasswordEmpty"));
            return;
        }
        BackGroundUtil.doBackground(() -> {
            try {
                FindPasswordRequest request = new FindPasswordRequest()
                        .setUsername(username)
                        .setNewPassword(newPassword)
                        .setVerCode(verCode);
                Result<AuthenticationResponse> result = UserServiceClient.INSTANCE.findBackPassword(request);
                // A null result is treated as a failure, the same as an unsuccessful one.
                if (result != null && result.isSuccess()) {
                    // The login cache and token are cleared before the menu reset, so the old
                    // session is not reused after the password changes.
                    UserServiceClient.INSTANCE.clearLoginCache();
                    App.config.setLoginToken(null);
                    markLogout();
                    // showMessage is modal, so the dialog is disposed only after the user closes
                    // the confirmation.
                    SwingUtilities.invokeLater(() -> {
                        showMessage(res.getString("userChangePasswordDone"));
                        dispose();
                    });
                    // Returns so the failure message below is not also shown after a success.
                    return;
                }
                showMessageLater(result == null ? res.getString("userChangePasswordFailed")
                        : StrUtil.blankToDefault(result.getMessage(), res.getString("userChangePasswordFailed")));
            } catch (Exception e) {
                log.warn("change password fail", e);
                showMessageLater(StrUtil.blankToDefault(e.getMessage(), res.getString("userChangePasswordFailed")));
            }
        });
    }

    /**
     * Example: null or "  " gives "-", while 0 gives "0" because its text is not blank.
     */
    private static String text(Object value) {
        return value == null || StrUtil.isBlank(value.toString()) ? "-" : value.toString();
    }

    /**
     * Called from background threads, so the menu change is posted to the event thread; it does
     * nothing when the top menu has no login item.
     */
    private static void markLogout() {
        SwingUtilities.invokeLater(() -> {
            if (TopMenuBar.getInstance().loginMenuItem != null) {
                TopMenuBar.getInstance().markLogoutToLogin();
            }
        });
    }

    /**
     * A modal box parented to this dialog; it blocks until closed and must run on the event
     * thread, which is why background code calls showMessageLater instead.
     */
    private void showMessage(String message) {
        JOptionPane.showMessageDialog(this, message, res.getString("message"), JOptionPane.INFORMATION_MESSAGE);
    }

    private void showMessageLater(String message) {
        SwingUtilities.invokeLater(() -> showMessage(message));
    }
}
