/*
 * Edits the embedded web server's settings: enabled, LAN access, host, port and an access
 * password. Fields are loaded from ConfigUtil, while the run state, the URLs and whether a
 * password exists are read from ObdavexWebService and ConfigUtil. saveConfig is the only
 * validate-and-persist path; its flag chooses whether the service is refreshed afterwards. Start
 * saves without a refresh, forces the enabled flag on and then refreshes. Stop only turns the flag
 * off and stops the service, and Open makes sure the server runs before launching the browser.
 * Close, Escape and Save all save and dispose only on success.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.kedo.App;
import com.obdavex.kedo.utils.ComponentUtil;
import com.obdavex.web.ObdavexWebService;
import com.obdavex.web.WebGateAuth;
import com.obdavex.web.model.WebStatusVO;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSettingDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(WebSettingDialog.class);

    private final ConfigUtil configUtil = ConfigUtil.getInstance();
    /**
     * Fixed at class load from the configured language index used as a LocaleEnum ordinal.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    private final JCheckBox enabledCheckBox = new JCheckBox();
    private final JCheckBox lanAccessCheckBox = new JCheckBox();
    private final JTextField hostTextField = new JTextField(16);
    private final JTextField portTextField = new JTextField(8);
    private final JLabel statusLabel = new JLabel();
    private final JTextField urlTextField = new JTextField(32);
    private final JTextField lanUrlTextField = new JTextField(32);
    /**
     * Never prefilled from the stored hash; a typed value only replaces the hash when the form is
     * saved.
     */
    private final JPasswordField passwordField = new JPasswordField(16);
    private final JCheckBox clearPasswordCheckBox = new JCheckBox();
    private final JLabel passwordStatusLabel = new JLabel();

    public WebSettingDialog() {
        super(App.mainFrame, res.getString("webSettings"));
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.48, 0.58);
        setModal(true);
        setLayout(new BorderLayout(8, 8));
        add(buildContentPanel(), BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);
        loadConfig();
        // This runs after loadConfig and overwrites the config-built URL with the URL reported by
        // the running service.
        refreshStatus();
        // Closing goes through onOK, so an invalid host or port keeps the window open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onOK();
            }
        });
        this.getRootPane().registerKeyboardAction(e -> onOK(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private JPanel buildContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 4, 6, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        // Ten rows, 0 to 9; the last row++ leaves row at 10 for the help text.
        int row = 0;
        addRow(panel, c, row++, res.getString("webServerEnabled"), enabledCheckBox);
        addRow(panel, c, row++, res.getString("webServerLanAccess"), lanAccessCheckBox);
        addRow(panel, c, row++, res.getString("webServerHost"), hostTextField);
        addRow(panel, c, row++, res.getString("webServerPort"), portTextField);
        addRow(panel, c, row++, res.getString("webServerUrl"), urlTextField);
        addRow(panel, c, row++, res.getString("webServerLanUrl"), lanUrlTextField);
        addRow(panel, c, row++, res.getString("webServerStatus"), statusLabel);
        addRow(panel, c, row++, res.getString("webServerPassword"), passwordField);
        addRow(panel, c, row++, res.getString("webServerPasswordClear"), clearPasswordCheckBox);
        addRow(panel, c, row++, res.getString("webServerPasswordStatus"), passwordStatusLabel);

        lanAccessCheckBox.setToolTipText(res.getString("webServerLanAccessHint"));
        passwordField.setToolTipText(res.getString("webServerPasswordHint"));
        urlTextField.setEditable(false);
        lanUrlTextField.setEditable(false);

        JTextArea helpArea = new JTextArea(res.getString("webSettingsHelp"));
        helpArea.setEditable(false);
        helpArea.setLineWrap(true);
        helpArea.setWrapStyleWord(true);
        helpArea.setBackground(panel.getBackground());
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        c.weightx = 1;
        // The help area inherits HORIZONTAL fill from the shared constraints.
        panel.add(helpArea, c);
        return panel;
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton startButton = new JButton(res.getString("webServerStart"));
        startButton.addActionListener(e -> {
            // The form is validated and persisted without a restart first; the enabled flag is
            // then forced on and saved again, so Start works even when the checkbox was unchecked.
            if (!saveConfig(false)) {
                return;
            }
            configUtil.setWebServerEnabled(true);
            configUtil.save();
            enabledCheckBox.setSelected(true);
            ObdavexWebService.getInstance().refresh();
            refreshStatus();
        });
        JButton stopButton = new JButton(res.getString("webServerStop"));
        // Stop skips validation and does not save the other edited fields; only the enabled flag
        // is written.
        stopButton.addActionListener(e -> {
            configUtil.setWebServerEnabled(false);
            configUtil.save();
            enabledCheckBox.setSelected(false);
            ObdavexWebService.getInstance().stop();
            refreshStatus();
        });
        JButton openButton = new JButton(res.getString("webServerOpen"));
        openButton.addActionListener(e -> openInBrowser());
        JButton okButton = new JButton(res.getString("save"));
        okButton.addActionListener(e -> onOK());
        panel.add(startButton);
        panel.add(stopButton);
        panel.add(openButton);
        panel.add(okButton);
        return panel;
    }

    private void addRow(JPanel panel, GridBagConstraints c, int row, String label, JComponent field) {
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(field, c);
    }

    private void loadConfig() {
        enabledCheckBox.setSelected(configUtil.isWebServerEnabled());
        lanAccessCheckBox.setSelected(configUtil.isWebServerLanAccess());
        hostTextField.setText(configUtil.getWebServerHost());
        portTextField.setText(String.valueOf(configUtil.getWebServerPort()));
        urlTextField.setText(configUtil.buildWebServerUrl());
        // The password inputs always start empty and unchecked, so a plain save leaves the stored
        // hash as it is.
        passwordField.setText("");
        clearPasswordCheckBox.setSelected(false);
        refreshPasswordStatus();
    }

    private void refreshStatus() {
        WebStatusVO status = ObdavexWebService.getInstance().currentStatus();
        statusLabel.setText(status.isRunning() ? res.getString("webServerRunning") : res.getString("webServerStopped"));
        urlTextField.setText(status.getUrl());
        // A blank LAN URL from the service is shown as a localized placeholder.
        lanUrlTextField.setText(StrUtil.blankToDefault(status.getLanUrl(), res.getString("webServerLanUrlEmpty")));
        refreshPasswordStatus();
    }

    private void refreshPasswordStatus() {
        passwordStatusLabel.setText(configUtil.isWebServerPasswordSet() ? res.getString("webServerPasswordSet") : res.getString("webServerPasswordUnset"));
    }

    /**
     * Host and port are checked like the other dialog, and the first failure returns false before
     * anything is written. The clear checkbox takes priority over a typed password. A typed
     * password is trimmed, so all-space input counts as blank and leaves the hash unchanged.
     * Whenever the hash is replaced or cleared, WebGateAuth.clearSessions is called.
     */
    private boolean saveConfig(boolean refreshServer) {
        String host = StrUtil.trim(hostTextField.getText());
        if (StrUtil.isBlank(host)) {
            JOptionPane.showMessageDialog(this, res.getString("webServerHostRequired"));
            return false;
        }
        String portStr = StrUtil.trim(portTextField.getText());
        if (!NumberUtil.isInteger(portStr)) {
            JOptionPane.showMessageDialog(this, res.getString("webServerPortInvalid"));
            return false;
        }
        int port = Integer.parseInt(portStr);
        if (port < 1 || port > 65535) {
            JOptionPane.showMessageDialog(this, res.getString("webServerPortInvalid"));
            return false;
        }
        configUtil.setWebServerEnabled(enabledCheckBox.isSelected());
        configUtil.setWebServerLanAccess(lanAccessCheckBox.isSelected());
        configUtil.setWebServerHost(host);
        configUtil.setWebServerPort(port);
        if (clearPasswordCheckBox.isSelected()) {
            configUtil.setWebServerPasswordHash("");
            WebGateAuth.clearSessions();
        } else {
            String password = StrUtil.trim(new String(passwordField.getPassword()));
            if (StrUtil.isNotBlank(password)) {
                configUtil.setWebServerPasswordHash(WebGateAuth.hashPassword(password));
                WebGateAuth.clearSessions();
            }
        }
        App.config.save();
        if (refreshServer) {
            ObdavexWebService.getInstance().refresh();
        }
        // Inputs are reset after saving so the same password is not hashed again or cleared again
        // on the next save.
        passwordField.setText("");
        clearPasswordCheckBox.setSelected(false);
        refreshStatus();
        return true;
    }

    /**
     * When the server is down, the form is saved with a refresh and the state is checked again. If
     * it is still not running, for example because it is disabled, a message is shown instead. The
     * browser opens the config-built URL, and errors such as a bad URI or an unsupported Desktop
     * are logged and shown.
     */
    private void openInBrowser() {
        try {
            if (!ObdavexWebService.getInstance().isRunning()) {
                if (!saveConfig(true)) {
                    return;
                }
                if (!ObdavexWebService.getInstance().isRunning()) {
                    JOptionPane.showMessageDialog(this, res.getString("webServerNotRunning"));
                    return;
                }
            }
            Desktop.getDesktop().browse(new URI(configUtil.buildWebServerUrl()));
        } catch (Exception e) {
            log.warn("open web downloader fail", e);
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * The server is refreshed here, unlike the Start path, so changed host, port or LAN settings
     * take effect on close.
     */
    private void onOK() {
        if (saveConfig(true)) {
            dispose();
        }
    }
}
