/*
 * Opens a URL in the system browser through java.awt.Desktop. If the URL is malformed or browsing
 * throws IOException, the URL is copied to the clipboard and an information dialog over the main
 * frame asks the user to paste it into a browser.
 */
package com.obdavex.kedo.utils;

import cn.hutool.core.swing.clipboard.ClipboardUtil;

import com.obdavex.kedo.App;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserUtil {

    private static final Logger log = LoggerFactory.getLogger(BrowserUtil.class);

    public static void openBrowser(String url) {
        Desktop desktop = Desktop.getDesktop();
        try {
            // 创建一个URI实例
            URI uri = new URI(url);
            desktop.browse(uri);
        } catch (IOException | URISyntaxException e) {
            log.warn("browser open url fail", e);
            ClipboardUtil.setStr(url);
            JOptionPane.showMessageDialog(App.mainFrame, "链接打开失败，链接已经复制到剪切板，请手动选择任意浏览器粘贴打开该链接", "链接打开失败", JOptionPane.INFORMATION_MESSAGE);
        }

    }
}
