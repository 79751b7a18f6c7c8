/*
 * Opens a read-only dialog owned by App.mainFrame that renders the given HTML string in a
 * scrollable JEditorPane. It is sized and centred by ComponentUtil with the factors 0.5 and 0.6.
 */
package com.obdavex.kedo.gui.component;

import com.obdavex.kedo.App;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class HtmlViewer extends JDialog {
    private JEditorPane htmlPane;

    public HtmlViewer(String title, String page) {
        super(App.mainFrame, title);

        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.5, 0.6);

        // Disposing on close releases the dialog's resources instead of keeping a hidden window
        // around.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // 创建HTML显示面板
        htmlPane = new JEditorPane();
        htmlPane.setEditable(false);
        // The content type must be set before setText so the string is parsed as HTML rather than
        // shown as plain text.
        htmlPane.setContentType("text/html");
        htmlPane.setText(page);

        // 添加滚动条
        JScrollPane scrollPane = new JScrollPane(htmlPane);
        add(scrollPane, BorderLayout.CENTER);
    }
}
