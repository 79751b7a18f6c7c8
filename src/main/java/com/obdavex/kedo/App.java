/*
 * Starts the desktop client and keeps the shared config, main window and tray objects in static
 * fields for other classes. main blocks on invokeAndWait until theme, font, window and the
 * remaining startup steps have run on the event thread. Only after that is the optional update
 * check submitted.
 */
package com.obdavex.kedo;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.kedo.gui.frame.MainFrame;
import com.obdavex.kedo.utils.UpgradeUtil;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * 程序入口：先读设置（各界面类加载时按设置里的语言读文字），再设主题与字体，建主窗口并显示，最后做 Init 里的其余启动步骤
 * （托盘、登录、免责声明、回调服务与网页版等），设置了自动检查更新时随后在后台检查。
 */
@Slf4j
public class App {

    /**
     * Set first in main, because UI classes read it when they load.
     */
    public static ConfigUtil config;
    public static MainFrame mainFrame;
    public static SystemTray tray;
    public static PopupMenu popupMenu;
    public static TrayIcon trayIcon;

    public static void main(String[] args) throws Exception {
        config = ConfigUtil.getInstance();
        SwingUtilities.invokeAndWait(() -> {
            Init.initTheme();
            Init.initGlobalFont();
            mainFrame = new MainFrame();
            // 先显示窗口：保存路径的提示是窗口里的内部对话框
            mainFrame.setVisible(true);
            Init.initOthers();
        });
        if (config.isAutoCheckUpdate()) {
            // 自动检查更新：在后台进行，已是最新版本时不提示，失败只记日志
            GlobalExecutor.getWaitExecutor().submit(() -> {
                try {
                    UpgradeUtil.checkUpdate(true);
                } catch (Exception e) {
                    log.warn("auto check update fail: {}", e.getMessage());
                }
            });
        }
    }
}
