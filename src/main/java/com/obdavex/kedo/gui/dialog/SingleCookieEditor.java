/*
 * Builds one cookie editing row for a single host: a label with the host's description, a wrapping
 * text area and a button that passes the host to FrameBrowserHelper.getCookie. The constructor
 * calls reload, which fills the area from HostCookieService and remembers the loaded text in
 * loadedCookie. save compares the trimmed area text with that remembered value, so reload and save
 * share loadedCookie as their baseline.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.HostCookieEntity;
import com.obdavex.client.service.HostCookieService;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.frame.FrameBrowserHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 一个网站的 Cookie 编辑行：网站名、Cookie 文本、“内置浏览器获取”按钮。
 * 文本取自 HostCookieService（键为 VideoHostEnum 的 name），保存时写回。
 */
public class SingleCookieEditor {

    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    final VideoHostEnum videoHostEnum;
    private final JPanel cookiePanel = new JPanel(new BorderLayout(8, 0));
    final JTextArea cookieTextArea = new JTextArea(2, 40);
    private final JButton innerBrowserGetButton = new JButton(res.getString("getCookie"));
    /** 打开编辑器时的内容，用来判断是否改过 */
    private String loadedCookie;

    public SingleCookieEditor(VideoHostEnum videoHostEnum) {
        this.videoHostEnum = videoHostEnum;
        cookieTextArea.setLineWrap(true);
        JLabel label = new JLabel(videoHostEnum.getDesc());
        // A fixed 90-pixel label width keeps the text areas of rows built by this class lined up.
        label.setPreferredSize(new Dimension(90, label.getPreferredSize().height));
        cookiePanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        cookiePanel.add(label, BorderLayout.WEST);
        cookiePanel.add(new JScrollPane(cookieTextArea), BorderLayout.CENTER);
        cookiePanel.add(innerBrowserGetButton, BorderLayout.EAST);
        // 在内置浏览器里登录后取 Cookie，浏览器窗口自己把它存进 HostCookieService
        innerBrowserGetButton.addActionListener(e -> FrameBrowserHelper.getCookie(videoHostEnum));
        reload();
    }

    /** 重新读出已保存的 Cookie（已经手动改过的不动） */
    void reload() {
        // A null baseline means this is the first load. Otherwise, trimmed text that differs from
        // the baseline means the user has edited the area, and the edit is kept rather than
        // replaced.
        if (loadedCookie != null && !loadedCookie.equals(StrUtil.trim(cookieTextArea.getText()))) {
            return;
        }
        loadedCookie = "";
        // Scans every stored entry. If several match the host name the last one wins; with no
        // match the area is cleared to an empty string.
        for (HostCookieEntity entity : HostCookieService.INSTANCE.listAll()) {
            if (videoHostEnum.name().equals(entity.getHost())) {
                loadedCookie = StrUtil.trim(StrUtil.nullToEmpty(entity.getContent()));
            }
        }
        cookieTextArea.setText(loadedCookie);
    }

    /**
     * 内容改过才保存（空白即清除该站点的 Cookie），没改的不动，免得覆盖浏览器刚取到的 Cookie
     */
    void save() {
        String cookie = StrUtil.trim(cookieTextArea.getText());
        // Example: loaded "a=1" and area "  a=1 " trim to the same text, so nothing is written. An
        // emptied area gives "" and is saved, clearing the stored cookie.
        if (!cookie.equals(loadedCookie)) {
            HostCookieService.INSTANCE.save(videoHostEnum.name(), cookie);
            loadedCookie = cookie;
        }
    }

    public JPanel getCookiePanel() {
        return cookiePanel;
    }

    public JButton getInnerBrowserGetButton() {
        return innerBrowserGetButton;
    }
}
