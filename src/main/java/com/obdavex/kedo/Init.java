/*
 * Runs the desktop client's start-up and shutdown steps as static helpers over the shared App
 * state (App.config, App.mainFrame, App.tray, App.trayIcon). initTheme and initGlobalFont set
 * Swing defaults. initOthers then clears stale temp files, installs the tray icon, wires helper
 * services, schedules token refresh, shows the login and disclaimer dialogs when needed and starts
 * background services. initTray and checkDestDir read App.mainFrame, so the frame is expected to
 * exist before initOthers runs. shutdown stops the services in turn, clears temp files again and
 * exits the JVM.
 */
package com.obdavex.kedo;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.obdavex.client.channels.ChannelsProxyService;
import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.model.AuthenticationResponse;
import com.obdavex.client.service.RemoteCmdExecutor;
import com.obdavex.client.service.SnifferService;
import com.obdavex.client.service.VideoListService;
import com.obdavex.client.util.SystemUtil;
import com.obdavex.client.util.UIUtil;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.component.Result;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.donwloader.ScriptHelper;
import com.obdavex.extractor.extract.ExtractorHelper;
import com.obdavex.kedo.browser.BrowserExtractQueue;
import com.obdavex.kedo.gui.component.LawHtmlViewer;
import com.obdavex.kedo.gui.dialog.LoginDialog;
import com.obdavex.kedo.gui.frame.MainFrame;
import com.obdavex.kedo.monitor.VideoListMonitorCallbackService;
import com.obdavex.kedo.web.KedoWebAppBridge;
import com.obdavex.web.ObdavexWebService;
import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.intellijthemes.FlatCyanLightIJTheme;
import com.formdev.flatlaf.intellijthemes.FlatDarkPurpleIJTheme;
import com.formdev.flatlaf.intellijthemes.FlatGrayIJTheme;
import com.formdev.flatlaf.intellijthemes.FlatHighContrastIJTheme;
import com.formdev.flatlaf.intellijthemes.FlatLightFlatIJTheme;
import com.formdev.flatlaf.intellijthemes.FlatMonocaiIJTheme;
import com.formdev.flatlaf.intellijthemes.FlatOneDarkIJTheme;
import com.formdev.flatlaf.intellijthemes.FlatVuesionIJTheme;
import com.formdev.flatlaf.intellijthemes.FlatXcodeDarkIJTheme;
import com.formdev.flatlaf.intellijthemes.materialthemeuilite.FlatGitHubDarkIJTheme;
import com.formdev.flatlaf.intellijthemes.materialthemeuilite.FlatMonokaiProIJTheme;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class Init {
    private static final Log logger = LogFactory.get();
    /**
     * Config property that marks the one-time default font size computation as done, so a size the
     * user chose later is kept across starts.
     */
    private static final String FONT_SIZE_INIT_PROP = "fontSizeInit";

    /**
     * Computes a default size only on first run, then applies App.config's font family and size to
     * every FontUIResource entry in UIManager's defaults, so Swing components created afterwards
     * pick it up.
     */
    public static void initGlobalFont() {
        if (StrUtil.isEmpty(App.config.getProps(FONT_SIZE_INIT_PROP))) {
            int fontSize = 12;
            if (SystemUtil.isMacOs()) {
                fontSize = 15;
            } else {
                // Scales the 12-point base by the screen scale and truncates: a scale of 1.5 gives
                // 18 and 1.25 gives 15. macOS gets a fixed 15 instead.
                fontSize = (int) (UIUtil.getScreenScale() * fontSize);
            }
            App.config.setFontSize(fontSize);
            App.config.getProps().put(FONT_SIZE_INIT_PROP, "true");
            // Saving the flag together with the size means this branch runs once; removing the
            // property from the config makes the next start recompute it.
            App.config.save();
        }

        Font font = new Font(App.config.getFont(), Font.PLAIN, App.config.getFontSize());
        FontUIResource fontRes = new FontUIResource(font);
        // Only keys whose current value is a FontUIResource are replaced, so entries holding
        // colors, borders or other types are left as they are.
        for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                UIManager.put(key, fontRes);
            }
        }
    }

    /**
     * The steps run in sequence on the calling thread. The token refresh is only scheduled here,
     * so its runs happen on an executor thread in parallel with the dialogs and service start-up
     * that follow.
     */
    public static void initOthers() {
        clearTempDir();
        initTray();
        // The key is fetched only when BrowserHelper calls this provider, not during start-up; a
        // failing call surfaces as a RuntimeException carrying the cause.
        BrowserHelper.setLicenseKeyProvider(() -> {
            try {
                return UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception e) {
                throw new RuntimeException("获取浏览器密钥失败", e);
            }
        });
        ExtractorHelper.setCmdExecutor(new RemoteCmdExecutor());
        VideoListService.INSTANCE.removeInvalidData();
        MessageManageHelper.updateMessageInfo();
        // Runs at once (delay 0), then 12 hours after each run ends, and does nothing while logged
        // out. Success stores the new token; a 403 clears it and warns the user through
        // invokeLater, because this runs off the Swing thread. Other codes keep the old token.
        // Exceptions are only logged, since one escaping a scheduled task would cancel all later
        // runs.
        GlobalExecutor.getScheduledExecutorService().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (App.config.isLogin()) {
                    try {
                        Result<AuthenticationResponse> rsp = UserServiceClient.INSTANCE.refreshToken();
                        if (rsp.isSuccess()) {
                            App.config.setLoginToken(rsp.getData().getToken());
                        } else if (rsp.getCode() == 403) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showInternalMessageDialog(MainFrame.topMenuBar, "登录信息已失效，请重新登录", "登录失效提醒", JOptionPane.WARNING_MESSAGE));
                            App.config.setLoginToken(null);
                        }
                    } catch (Exception e) {
                        logger.warn("refresh token fail", e);
                    }
                }
            }
        }, 0L, 12, TimeUnit.HOURS);
        checkDestDir();

        if (!App.config.isLogin()) {
            LoginDialog loginDialog = new LoginDialog();
            loginDialog.pack();
            loginDialog.setVisible(true);
        }

        // Shown until the user has agreed; the disclaimer HTML is read as UTF-8 from a classpath
        // resource.
        if (!App.config.getAgree()) {
            InputStream contentInputstream = Init.class.getResourceAsStream("/html/免责声明--飞鱼.html");
            LawHtmlViewer lawHtmlViewer = new LawHtmlViewer("免责声明", IoUtil.readUtf8(contentInputstream));
            lawHtmlViewer.pack();
            lawHtmlViewer.setVisible(true);
        }

        ScriptHelper.initFfmpegPath();
        VideoListMonitorCallbackService.getInstance().refresh();

        ObdavexWebService.getInstance().setBridge(new KedoWebAppBridge());
        ObdavexWebService.getInstance().refresh();
    }

    private static void initNode() {

        // On macOS, marks the bundled node binary executable at its fixed application path; a
        // failure is only logged and start-up continues.
        if (OSinfo.isMacOSX() || OSinfo.isMacOS()) {
            String nodePath = "/Applications/kedou.app/Contents/app/decrypt/node";
            try {
                ProcessUtil.exec("chmod +x %s".formatted(nodePath));
            } catch (Exception e) {
                logger.warn("init node fail");
            }
        }

    }

    /**
     * Picks a look-and-feel by the theme name stored in config, and any name not listed falls to
     * the default Darcula setup. Exceptions are logged, leaving Swing on whatever look-and-feel
     * was active before.
     */
    public static void initTheme() {
        try {
            switch (App.config.getTheme()) {
                case "系统默认" -> UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                case "Flat Light" -> {
                    setAccentColor();
                    FlatLightLaf.setup();
                }
                case "Flat IntelliJ" -> {
                    setAccentColor();
                    FlatIntelliJLaf.setup();
                }
                case "Flat Dark" -> {
                    setAccentColor();
                    FlatDarkLaf.setup();
                }
                case "Dark purple" -> {
                    FlatDarkPurpleIJTheme.setup();
                }
                case "IntelliJ Cyan" -> {
                    FlatCyanLightIJTheme.setup();
                }
                case "IntelliJ Light" -> {
                    FlatLightFlatIJTheme.setup();
                }
                case "Monocai" -> {
                    FlatMonocaiIJTheme.setup();
                }
                case "Monokai Pro" -> {
                    FlatMonokaiProIJTheme.setup();
                    // Monokai Pro additionally gets a button corner arc of 5.
                    UIManager.put("Button.arc", 5);
                }
                case "One Dark" -> {
                    FlatOneDarkIJTheme.setup();
                }
                case "Gray" -> {
                    FlatGrayIJTheme.setup();
                }
                case "High contrast" -> {
                    FlatHighContrastIJTheme.setup();
                }
                case "GitHub Dark" -> {
                    FlatGitHubDarkIJTheme.setup();
                }
                case "Xcode-Dark" -> {
                    FlatXcodeDarkIJTheme.setup();
                }
                case "Vuesion" -> {
                    FlatVuesionIJTheme.setup();
                }

                default -> {
                    setAccentColor();
                    FlatDarculaLaf.setup();
                }

            }

            // On light themes, SVG icon colors are darkened twice, each darker() scaling channels
            // by 0.7: a channel of 200 becomes 140, then 98.
            if (!FlatLaf.isLafDark()) {
                FlatSVGIcon.ColorFilter.getInstance().setMapper(color -> color.darker().darker());
            }

            // This only turns the unified title background on; nothing here sets it to false.
            if (App.config.isUnifiedBackground()) {
                UIManager.put("TitlePane.unifiedBackground", true);
            }

        } catch (Exception e) {
            logger.error(e);
        }
    }

    private static void setAccentColor() {
    }


    /**
     * Installs the tray icon once: the App.tray == null check makes later calls do nothing, and
     * platforms without tray support skip it. The popup font copies the main frame's content pane
     * font. Any exception is logged rather than thrown to the caller.
     */
    public static void initTray() {
        try {
            if (SystemTray.isSupported() && App.tray == null) {
                App.tray = SystemTray.getSystemTray();

                /* 托盘图标弹出菜单 */
                App.popupMenu = new PopupMenu();
                App.popupMenu.setFont(App.mainFrame.getContentPane().getFont());
                MenuItem openItem = new MenuItem("kedou");
                MenuItem exitItem = new MenuItem("退出");

                openItem.addActionListener(e -> {
                    showMainFrame();
                });
                exitItem.addActionListener(e -> {
                    shutdown();
                });
                App.popupMenu.add(openItem);
                App.popupMenu.addSeparator();
                App.popupMenu.add(exitItem);

                App.trayIcon = new TrayIcon(UiConsts.IMAGE_LOGO_64, "kedou", App.popupMenu);
                App.trayIcon.setImageAutoSize(true);
                // The tray action event depends on the platform. It always restores the frame to
                // NORMAL, whereas a left click goes through showMainFrame, which keeps a maximized
                // state.
                App.trayIcon.addActionListener(e -> {
                    App.mainFrame.setVisible(true);
                    App.mainFrame.setExtendedState(JFrame.NORMAL);
                    App.mainFrame.requestFocus();
                });
                App.trayIcon.addMouseListener(new MouseAdapter() {

                    /**
                     * 鼠标点击事件
                     */
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Only a left click opens the frame. Right and middle clicks are just
                        // logged, because the popup menu is attached to the TrayIcon itself.
                        switch (e.getButton()) {
                            case MouseEvent.BUTTON1:
                                showMainFrame();
                                break;
                            case MouseEvent.BUTTON3:
                                logger.debug("托盘图标右键事件");
                                break;
                            case MouseEvent.BUTTON2:
                                logger.debug("托盘图标中键事件");
                                break;
                            default:
                                break;
                        }
                    }
                });

                // AWTException from adding the icon is caught here so it gets its own log entry;
                // the outer catch covers failures from the earlier steps.
                try {
                    App.tray.add(App.trayIcon);
                } catch (AWTException e) {
                    logger.error("exception", e);
                }
            }
        } catch (Exception e) {
            logger.error("exception", e);
        }
    }

    /**
     * Deletes top-level entries of the project temp directory whose last change is over 120000 ms
     * (two minutes) old. An entry changed 90 s ago (90000 ms) stays, while one changed 3 min ago
     * (180000 ms) is removed. A missing or empty directory returns early, since listFiles then
     * gives null or an empty array.
     */
    public static void clearTempDir() {
        File dirFile = new File(FileUtil.getProjectTempDir());
        File[] files = dirFile.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        long newStamp = System.currentTimeMillis();
        // only remove entries untouched for more than two minutes
        for (File file : files) {
            if (newStamp - file.lastModified() > 120000L) {
                cn.hutool.core.io.FileUtil.del(file);
            }
        }
    }

    /**
     * Extended state is a bit mask with ICONIFIED = 1 and MAXIMIZED_BOTH = 6. A minimized,
     * maximized window (7) goes back to 6, and a plainly minimized one (1) becomes NORMAL (0). Any
     * other state is left unchanged.
     */
    public static void showMainFrame() {
        App.mainFrame.setVisible(true);
        if (App.mainFrame.getExtendedState() == Frame.ICONIFIED) {
            App.mainFrame.setExtendedState(Frame.NORMAL);
        } else if (App.mainFrame.getExtendedState() == (Frame.ICONIFIED | Frame.MAXIMIZED_BOTH)) {
            App.mainFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        App.mainFrame.requestFocus();
    }

    /**
     * Stops services first, then clears temp files, disposes the frame and exits with status 0;
     * nothing after System.exit runs. The proxy reset is wrapped so that a failure there only logs
     * and the remaining steps still run.
     */
    public static void shutdown() {
        VideoListMonitorCallbackService.getInstance().stop();
        ObdavexWebService.getInstance().stop();
        BrowserExtractQueue.getInstance().shutdown();
        try {
            SnifferService.resetSystemProxy();
        } catch (Exception e) {
            logger.warn("reset sniffer system proxy fail", e);
        }


        ChannelsProxyService.getInstance().shutdown();

        clearTempDir();
        App.mainFrame.dispose();
        System.exit(0);
    }

    /**
     * Only warns when the configured save path does not exist; it neither creates the directory
     * nor changes the config.
     */
    public static void checkDestDir() {
        String destDir = App.config.getSaveFilePath();
        File destFile = new File(destDir);
        if (!destFile.exists()) {
            JOptionPane.showInternalMessageDialog(App.mainFrame.getContentPane(), "文件保存路径不存在，请重新选择保存路径");
        }
    }

}
