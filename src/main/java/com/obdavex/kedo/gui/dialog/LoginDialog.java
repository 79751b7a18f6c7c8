/*
 * Shows a modal username/password dialog, prefilled with the last saved username, and sends the
 * login request off the event thread. On success the token and a credentials JSON are stored in
 * App.config, the top menu is switched to its logout state and the dialog closes. On failure the
 * server's message, the exception message or a localized default is shown and the login button is
 * enabled again. The button stays disabled between the click and the result, so a dialog has one
 * request running at a time.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.AuthenticationResponse;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * 登录：与网页版 loginAccount 相同，成功后保存 token 和 {"username","password"}，菜单改为“退出登录”
 */
@Slf4j
public class LoginDialog extends JDialog {

    /**
     * Fixed once at class initialization from the language setting then in effect.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    final JTextField usernameTextField = new JTextField(20);
    final JPasswordField passwordField = new JPasswordField(20);
    final JButton loginButton = new JButton(res.getString("login"));

    public LoginDialog() {
        super(App.mainFrame, res.getString("login"));
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 4, 16));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 4, 6, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        panel.add(new JLabel(res.getString("loginUsername")), c);
        panel.add(usernameTextField, c);
        c.gridy = 1;
        panel.add(new JLabel(res.getString("loginPassword")), c);
        panel.add(passwordField, c);
        add(panel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        loginButton.addActionListener(e -> login());
        JButton cancelButton = new JButton(res.getString("cancel"));
        cancelButton.addActionListener(e -> dispose());
        buttonPanel.add(loginButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);
        // Enter in either field triggers loginButton, so it runs the same login() path as a click.
        getRootPane().setDefaultButton(loginButton);

        // 上次登录的用户名
        String saved = App.config.getUserInfo();
        // Only a JSON object string prefills the username; an empty or non-JSON saved value leaves
        // the field blank.
        if (JSONUtil.isTypeJSONObject(saved)) {
            usernameTextField.setText(JSONUtil.parseObj(saved).getStr("username"));
        }
        pack();
        setLocationRelativeTo(App.mainFrame);
    }

    private void login() {
        String username = StrUtil.trim(usernameTextField.getText());
        String password = new String(passwordField.getPassword());
        // Both fields are required; the username is checked after trimming, and the password is
        // not trimmed but a whitespace-only one is still rejected.
        if (StrUtil.isBlank(username) || StrUtil.isBlank(password)) {
            JOptionPane.showMessageDialog(this, res.getString("loginEmpty"), res.getString("message"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Re-enabled only on the failure path; on success the dialog is disposed instead.
        loginButton.setEnabled(false);
        // 登录要访问账户服务器，放到后台
        BackGroundUtil.doBackground(() -> {
            String error;
            try {
                Result<AuthenticationResponse> result = UserServiceClient.INSTANCE.login(username, password);
                // A null result, a non-success flag or missing data all fall through to the
                // failure message below.
                if (result != null && result.isSuccess() && result.getData() != null) {
                    App.config.setLoginToken(result.getData().getToken());
                    JSONObject userInfo = new JSONObject();
                    userInfo.set("username", username);
                    userInfo.set("password", password);
                    App.config.setUserInfo(userInfo.toString());
                    // Menu and dialog changes go back to the event thread because this block runs
                    // in the background.
                    SwingUtilities.invokeLater(() -> {
                        if (TopMenuBar.getInstance().loginMenuItem != null) {
                            TopMenuBar.getInstance().markLoginToLogout();
                        }
                        dispose();
                    });
                    return;
                }
                // 含“绑定数量已达上限”等服务器给的原因时原样显示
                error = StrUtil.blankToDefault(result == null ? null : result.getMessage(), res.getString("loginFailed"));
            } catch (Exception ex) {
                log.warn("login fail", ex);
                error = StrUtil.blankToDefault(ex.getMessage(), res.getString("loginFailed"));
            }
            // error is assigned in both try and catch, so it is not effectively final; this copy
            // lets the lambda below capture it.
            String message = error;
            SwingUtilities.invokeLater(() -> {
                loginButton.setEnabled(true);
                JOptionPane.showMessageDialog(this, message, res.getString("message"), JOptionPane.WARNING_MESSAGE);
            });
        });
    }
}
