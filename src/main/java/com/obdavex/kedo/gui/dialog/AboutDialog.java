/*
 * Modal dialog that shows the app logo, name and version, with a close button that disposes it.
 */
package com.obdavex.kedo.gui.dialog;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.UiConsts;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * 关于：图标、名称、版本
 */
public class AboutDialog extends JDialog {

    /**
     * Resolved once when the class loads, from the language index in App.config, so the config
     * must be loaded before this class is first used. An index outside LocaleEnum.values() throws.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    final JLabel nameLabel = new JLabel(UiConsts.APP_NAME, SwingConstants.CENTER);
    final JLabel versionLabel = new JLabel(res.getString("aboutVersion").formatted(UiConsts.APP_VERSION), SwingConstants.CENTER);

    public AboutDialog() {
        super(App.mainFrame, res.getString("about"));
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        // The logo is scaled to 96×96 with smooth scaling. The empty border adds 20 pixels above,
        // 8 below and 60 on each side.
        JLabel logoLabel = new JLabel(new ImageIcon(new ImageIcon(UiConsts.IMAGE_LOGO_128).getImage()
                .getScaledInstance(96, 96, Image.SCALE_SMOOTH)));
        logoLabel.setBorder(BorderFactory.createEmptyBorder(20, 60, 8, 60));
        add(logoLabel, BorderLayout.NORTH);
        // The name is drawn bold and 6 points larger than the label's default font.
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, nameLabel.getFont().getSize2D() + 6));
        JPanel textPanel = new JPanel(new BorderLayout(0, 6));
        textPanel.add(nameLabel, BorderLayout.NORTH);
        textPanel.add(versionLabel, BorderLayout.CENTER);
        add(textPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton closeButton = new JButton(res.getString("close"));
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(closeButton);
        add(buttonPanel, BorderLayout.SOUTH);
        // pack sets the dialog's size before it is centred on the main window, because centring
        // uses that size.
        pack();
        setLocationRelativeTo(App.mainFrame);
    }
}
