/*
 * Opens a window for extracting direct links from the given browser instance. The panel built
 * around that instance becomes the content pane, and the title comes from a localized resource
 * bundle. Closing the window calls the panel's close(), and DISPOSE_ON_CLOSE then disposes the
 * frame.
 */
package com.obdavex.kedo.gui.frame;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.kedo.App;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JFrame;

import lombok.SneakyThrows;

/**
 * 直链提取窗口
 */
public class BrowserLinkExtractFrame extends JFrame {
    /**
     * Loaded once when the class loads, picking a LocaleEnum constant by the configured language
     * index. An index outside the enum's range makes class loading fail.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    private final BrowserLinkExtractPanel panel;

    public BrowserLinkExtractFrame(BrowserInstance browserInstance) {
        panel = new BrowserLinkExtractPanel(browserInstance);
        setContentPane(panel.getContentPanel());
        setTitle(res.getString("browserLinkExtract"));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.82, 0.86);

        addWindowListener(new WindowAdapter() {
            @SneakyThrows
            @Override
            public void windowClosing(WindowEvent e) {
                panel.close();
            }
        });

        // Shown last, so the frame first appears with its content, title and size already set.
        setVisible(true);
    }
}
