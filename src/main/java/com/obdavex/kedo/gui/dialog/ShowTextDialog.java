/*
 * Shows a block of text in a read-only, scrollable dialog owned by the main frame. The text uses a
 * monospaced font at the default size, and the dialog closes through ESC (set up by
 * ComponentUtil), the window close button, or a right-aligned button that disposes it.
 */
package com.obdavex.kedo.gui.dialog;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 只读的文本查看窗口（媒体文件信息）
 */
public class ShowTextDialog extends JDialog {

    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    public ShowTextDialog(String title, String content) {
        super(App.mainFrame, title);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.5, 0.6);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setESCKey(this);
        setLayout(new BorderLayout());

        JTextArea textArea = new JTextArea(content);
        textArea.setEditable(false);
        // ffprobe 的输出按列对齐，用等宽字体
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
        // Moves the caret to the start so the scroll pane opens at the top of the text.
        textArea.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // The bottom inset is left at zero so the text sits directly above the button row.
        scrollPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        add(scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton(res.getString("close"));
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(closeButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }
}
