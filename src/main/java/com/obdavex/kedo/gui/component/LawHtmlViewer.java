/*
 * Shows an HTML page in a dialog owned by App.mainFrame, with two buttons below it that decide
 * whether the application keeps running. Agreeing records the choice in App.config, saves it and
 * closes the dialog. Declining ends the JVM. Closing the window from its frame only disposes it
 * and records nothing.
 */
package com.obdavex.kedo.gui.component;

import com.obdavex.kedo.App;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class LawHtmlViewer extends JDialog {
    private JEditorPane htmlPane;

    public LawHtmlViewer(String title, String page) {
        super(App.mainFrame, title);

        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.5, 0.6);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // 创建HTML显示面板
        htmlPane = new JEditorPane();
        htmlPane.setEditable(false);
        // The content type is set before setText so the page is rendered as HTML.
        htmlPane.setContentType("text/html");
        htmlPane.setText(page);

        // 添加滚动条
        JScrollPane scrollPane = new JScrollPane(htmlPane);
        add(scrollPane, BorderLayout.CENTER);

        // 底部按钮面板
        JPanel btnPanel = new JPanel();

        // 添加"同意"按钮
        JButton agreeBtn = new JButton("同意");
        agreeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The choice is saved before the dialog is disposed, so it is stored even though
                // nothing else happens on this path.
                App.config.setAgree();
                App.config.save();
                dispose();
            }
        });
        btnPanel.add(agreeBtn);

        // 添加"不同意"按钮
        JButton notAgreeBtn = new JButton("不同意");
        notAgreeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Exits with status 0 straight away, with no config save and no dispose.
                System.exit(0); // 结束应用程序
            }
        });
        btnPanel.add(notAgreeBtn);

        add(btnPanel, BorderLayout.SOUTH);
    }
}
