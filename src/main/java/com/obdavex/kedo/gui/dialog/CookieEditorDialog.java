/*
 * Shows a non-modal dialog around one MultiCookieEditorPanel whose editors share one save button
 * and one reload trigger. Save calls save on every SingleCookieEditor the panel returns, then
 * shows a confirmation. Each time the window becomes active, reload is called on every editor, so
 * values changed while the dialog was in the background are read back in.
 */
package com.obdavex.kedo.gui.dialog;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.panel.MultiCookieEditorPanel;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Cookie 管理（F6）：各网站的 Cookie 显示、编辑、保存。
 * 不是模态的：“获取 Cookie”按钮打开的内置浏览器窗口要能操作；回到本窗口时重新读出没改过的 Cookie。
 */
public class CookieEditorDialog extends JDialog {

    /**
     * Static, so the bundle is chosen from the language setting once, when the class is first
     * initialized; a later language change does not reach it for the rest of the run.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    final MultiCookieEditorPanel multiCookieEditorPanel = new MultiCookieEditorPanel();
    final JButton saveButton = new JButton(res.getString("save"));

    public CookieEditorDialog() {
        super(App.mainFrame, res.getString("cookieManagement"));
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.6, 0.75);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setESCKey(this);
        setLayout(new BorderLayout(8, 8));
        JLabel hintLabel = new JLabel(res.getString("cookieEditorHint"));
        hintLabel.setBorder(BorderFactory.createEmptyBorder(8, 12, 0, 12));
        add(hintLabel, BorderLayout.NORTH);
        add(multiCookieEditorPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        saveButton.addActionListener(e -> {
            multiCookieEditorPanel.getCookieEditors().forEach(SingleCookieEditor::save);
            JOptionPane.showMessageDialog(this, res.getString("cookieSaved"), res.getString("message"), JOptionPane.INFORMATION_MESSAGE);
        });
        JButton closeButton = new JButton(res.getString("close"));
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(saveButton);
        buttonPanel.add(closeButton);
        add(buttonPanel, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // windowActivated also fires when the dialog is first shown and when focus returns
                // from the save confirmation box, so reload runs at those moments too.
                multiCookieEditorPanel.getCookieEditors().forEach(SingleCookieEditor::reload);
            }
        });
    }
}
