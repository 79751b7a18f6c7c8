/*
 * Edits the settings of a local HTTP callback endpoint used for video-list monitoring: an enable
 * flag, host, port, path, secret, auth header and auto-download flag. The constructor builds a
 * label/field grid and a button row, fills the fields from ConfigUtil, and keeps a read-only
 * callback URL preview in step with host, port and path edits through document listeners. Closing
 * the window, pressing Escape and clicking Save all go through onOK. onOK validates and writes the
 * values via saveConfig, saves App.config and asks VideoListMonitorCallbackService to refresh,
 * disposing only when that succeeds. The other buttons open a bundled HTML tutorial, open a reused
 * history dialog, or copy the preview URL.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.component.HtmlViewer;
import com.obdavex.kedo.monitor.VideoListMonitorCallbackService;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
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

/**
 * 视频列表监控设置弹窗.
 */
public class VideoListMonitorSettingDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(VideoListMonitorSettingDialog.class);

    private final ConfigUtil configUtil = ConfigUtil.getInstance();
    /**
     * Resolved once when the class loads, using the configured language index as an ordinal into
     * LocaleEnum, so the labels keep that locale for the life of the class.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    private final JCheckBox serverEnabledCheckBox = new JCheckBox();
    private final JTextField hostTextField = new JTextField(16);
    private final JTextField portTextField = new JTextField(8);
    private final JTextField callbackPathTextField = new JTextField(32);
    private final JTextField callbackUrlTextField = new JTextField(48);
    private final JPasswordField callbackSecretField = new JPasswordField(24);
    private final JTextField authHeaderTextField = new JTextField(32);
    private final JCheckBox autoDownloadCheckBox = new JCheckBox();
    private final JLabel serverStatusLabel = new JLabel();
    /**
     * Held so that repeated clicks reuse one history window while it is still displayable, instead
     * of stacking new ones.
     */
    private VideoListCallbackHistoryDialog historyDialog;

    public VideoListMonitorSettingDialog() {
        super(App.mainFrame, res.getString("videoListMonitorSettings"));
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.55, 0.55);
        setModal(true);
        setLayout(new BorderLayout(8, 8));
        add(buildContentPanel(), BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);
        loadConfig();
        // The listeners already refresh the preview when loadConfig changes a field's text, but
        // setText on an empty field with an empty value fires no event; this call makes sure the
        // defaulted URL is shown even then.
        refreshCallbackUrlPreview();
        // Closing is routed to onOK so that an invalid field keeps the dialog open with a message;
        // there is no path that closes without saving.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onOK();
            }
        });
        // Escape also saves rather than cancels, matching the close button.
        this.getRootPane().registerKeyboardAction(e -> onOK(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private JPanel buildContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        // Rows 0 to 8 hold the fields, with the status label on the last row; the final call does
        // not increment, so the help text goes on row + 1 = 9.
        int row = 0;
        addRow(panel, c, row++, res.getString("videoListMonitorServerEnabled"), serverEnabledCheckBox);
        addRow(panel, c, row++, res.getString("videoListMonitorServerHost"), hostTextField);
        addRow(panel, c, row++, res.getString("videoListMonitorServerPort"), portTextField);
        addRow(panel, c, row++, res.getString("videoListMonitorCallbackPath"), callbackPathTextField);
        addRow(panel, c, row++, res.getString("videoListMonitorCallbackUrl"), callbackUrlTextField);
        addRow(panel, c, row++, res.getString("videoListMonitorCallbackSecret"), callbackSecretField);
        addRow(panel, c, row++, res.getString("videoListMonitorAuthHeader"), authHeaderTextField);
        addRow(panel, c, row++, res.getString("videoListMonitorAutoDownload"), autoDownloadCheckBox);
        addRow(panel, c, row, res.getString("videoListMonitorServerStatus"), serverStatusLabel);

        callbackUrlTextField.setEditable(false);

        // Each insert or removal in these three fields rebuilds the preview immediately.
        hostTextField.getDocument().addDocumentListener(simpleDocListener(this::refreshCallbackUrlPreview));
        portTextField.getDocument().addDocumentListener(simpleDocListener(this::refreshCallbackUrlPreview));
        callbackPathTextField.getDocument().addDocumentListener(simpleDocListener(this::refreshCallbackUrlPreview));

        JTextArea helpArea = new JTextArea(res.getString("videoListMonitorHelp"));
        helpArea.setEditable(false);
        helpArea.setLineWrap(true);
        helpArea.setWrapStyleWord(true);
        helpArea.setBackground(panel.getBackground());
        // The help text is drawn one point smaller than the panel font.
        helpArea.setFont(panel.getFont().deriveFont(Font.PLAIN, panel.getFont().getSize2D() - 1));
        c.gridx = 0;
        c.gridy = row + 1;
        c.gridwidth = 2;
        c.weightx = 1;
        // Set after all rows are added because c is shared and mutated; only the help area gets
        // BOTH fill.
        c.fill = GridBagConstraints.BOTH;
        panel.add(helpArea, c);
        return panel;
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton viewTutorialButton = new JButton(res.getString("videoListMonitorViewTutorial"));
        viewTutorialButton.addActionListener(e -> openTutorial());
        JButton viewHistoryButton = new JButton(res.getString("videoListMonitorViewHistory"));
        viewHistoryButton.addActionListener(e -> openHistoryDialog());
        JButton copyUrlButton = new JButton(res.getString("copyLink"));
        copyUrlButton.addActionListener(e -> {
            String text = callbackUrlTextField.getText();
            // A blank preview leaves the clipboard untouched.
            if (StrUtil.isNotBlank(text)) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            }
        });
        JButton okButton = new JButton(res.getString("save"));
        okButton.addActionListener(e -> onOK());
        panel.add(viewTutorialButton);
        panel.add(viewHistoryButton);
        panel.add(copyUrlButton);
        panel.add(okButton);
        return panel;
    }

    private void openTutorial() {
        // The tutorial is read from the classpath, and try-with-resources closes the stream. If
        // the resource is absent, only a message with the tutorial title is shown. Other failures
        // are logged and not shown to the user.
        try (InputStream in = getClass().getResourceAsStream("/html/视频列表监控教程.html")) {
            if (in == null) {
                JOptionPane.showMessageDialog(this, res.getString("videoListMonitorTutorial"));
                return;
            }
            HtmlViewer htmlViewer = new HtmlViewer(res.getString("videoListMonitorTutorial"), IoUtil.readUtf8(in));
            htmlViewer.pack();
            htmlViewer.setVisible(true);
        } catch (Exception e) {
            log.error("open video list monitor tutorial fail", e);
        }
    }

    private void openHistoryDialog() {
        // A new dialog is created the first time and again after the previous one is disposed,
        // which makes isDisplayable false. The table is reloaded before every showing.
        if (historyDialog == null || !historyDialog.isDisplayable()) {
            historyDialog = new VideoListCallbackHistoryDialog(this);
        }
        historyDialog.refreshTable();
        historyDialog.setVisible(true);
    }

    /**
     * Writes into the caller's shared constraints: the label gets column 0 with weightx 0, and the
     * field gets column 1 with weightx 1, so the field column takes all extra width.
     */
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
        serverEnabledCheckBox.setSelected(configUtil.isVideoListMonitorServerEnabled());
        hostTextField.setText(configUtil.getVideoListMonitorServerHost());
        portTextField.setText(String.valueOf(configUtil.getVideoListMonitorServerPort()));
        callbackPathTextField.setText(configUtil.getVideoListMonitorCallbackPath());
        callbackSecretField.setText(configUtil.getVideoListMonitorCallbackSecret());
        authHeaderTextField.setText(configUtil.getVideoListMonitorAuthHeader());
        autoDownloadCheckBox.setSelected(configUtil.isVideoListMonitorAutoDownload());
        // The status reflects the service state at the moment the dialog opens.
        refreshServerStatus();
    }

    private void refreshCallbackUrlPreview() {
        String host = StrUtil.blankToDefault(hostTextField.getText(), "127.0.0.1");
        String port = StrUtil.blankToDefault(portTextField.getText(), "18889");
        String path = callbackPathTextField.getText();
        if (StrUtil.isBlank(path)) {
            path = "/api/monitor/video-list/callback";
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        callbackUrlTextField.setText("http://" + host + ":" + port + path);
    }

    private void refreshServerStatus() {
        if (VideoListMonitorCallbackService.getInstance().isRunning()) {
            serverStatusLabel.setText(res.getString("videoListMonitorServerRunning"));
        } else {
            serverStatusLabel.setText(res.getString("videoListMonitorServerStopped"));
        }
    }

    /**
     * Checks run in order: host, then whether the port is an integer, then the port range, then
     * the path. The first failure shows its message and returns false before any setter runs, so
     * nothing is partly written. Example: "70000" passes the integer check but fails the 1..65535
     * range check.
     */
    private boolean saveConfig() {
        String host = hostTextField.getText().trim();
        if (StrUtil.isBlank(host)) {
            JOptionPane.showMessageDialog(this, res.getString("videoListMonitorHostRequired"));
            return false;
        }
        String portStr = portTextField.getText().trim();
        if (!NumberUtil.isInteger(portStr)) {
            JOptionPane.showMessageDialog(this, res.getString("videoListMonitorPortInvalid"));
            return false;
        }
        int port = Integer.parseInt(portStr);
        if (port < 1 || port > 65535) {
            JOptionPane.showMessageDialog(this, res.getString("videoListMonitorPortInvalid"));
            return false;
        }
        // The path is stored trimmed but as typed; no leading slash is added here, unlike in the
        // preview.
        String path = callbackPathTextField.getText().trim();
        if (StrUtil.isBlank(path)) {
            JOptionPane.showMessageDialog(this, res.getString("videoListMonitorPathRequired"));
            return false;
        }
        configUtil.setVideoListMonitorServerEnabled(serverEnabledCheckBox.isSelected());
        configUtil.setVideoListMonitorServerHost(host);
        configUtil.setVideoListMonitorServerPort(port);
        configUtil.setVideoListMonitorCallbackPath(path);
        // The secret is stored exactly as entered, untrimmed, whereas the auth header is trimmed.
        configUtil.setVideoListMonitorCallbackSecret(new String(callbackSecretField.getPassword()));
        configUtil.setVideoListMonitorAuthHeader(authHeaderTextField.getText().trim());
        configUtil.setVideoListMonitorAutoDownload(autoDownloadCheckBox.isSelected());
        // Values are persisted first, and then the service is refreshed so it picks up the new
        // settings; the status label is then updated from the refreshed service.
        App.config.save();
        VideoListMonitorCallbackService.getInstance().refresh();
        refreshServerStatus();
        return true;
    }

    private void onOK() {
        if (saveConfig()) {
            dispose();
        }
    }

    /**
     * Maps all three document callbacks, including attribute-only changedUpdate, to the same
     * action.
     */
    private static javax.swing.event.DocumentListener simpleDocListener(Runnable runnable) {
        return new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                runnable.run();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                runnable.run();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                runnable.run();
            }
        };
    }
}
