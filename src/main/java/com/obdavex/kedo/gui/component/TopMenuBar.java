/*
 * Builds the application's top menu bar as a lazily created singleton whose items open dialogs,
 * browser pages, folders and media tools. Callers get the instance from getInstance and must call
 * init once before the bar shows anything, because init both adds the menus and assigns
 * loginMenuItem, which markLoginToLogout and markLogoutToLogin later relabel. Most labels come
 * from the shared resource bundle res, and most items build a dialog, pack it and show it. Logging
 * out and update checks run on background executors, and the updateChecking flag keeps update
 * checks to one at a time.
 */
package com.obdavex.kedo.gui.component;

import cn.hutool.core.io.FileUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.SystemUtil;
import com.obdavex.common.enums.ToolboxOperateType;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.kedo.App;
import com.obdavex.kedo.Init;
import com.obdavex.kedo.gui.dialog.AboutDialog;
import com.obdavex.kedo.gui.dialog.BatchUrlListDialog;
import com.obdavex.kedo.gui.dialog.CookieEditorDialog;
import com.obdavex.kedo.gui.dialog.LoginDialog;
import com.obdavex.kedo.gui.dialog.NotifySettingDialog;
import com.obdavex.kedo.gui.dialog.ParseHistoryDialog;
import com.obdavex.kedo.gui.dialog.SettingDialog;
import com.obdavex.kedo.gui.dialog.ShowTextDialog;
import com.obdavex.kedo.gui.dialog.ToolBoxOperateDialog;
import com.obdavex.kedo.gui.dialog.ToolBoxProcessOperateDialog;
import com.obdavex.kedo.gui.dialog.UserDialog;
import com.obdavex.kedo.gui.dialog.VideoListMonitorSettingDialog;
import com.obdavex.kedo.gui.dialog.WebSettingDialog;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.obdavex.kedo.utils.BrowserUtil;
import com.obdavex.kedo.utils.OpenDirectoryUtil;
import com.obdavex.kedo.utils.UpgradeUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import lombok.extern.slf4j.Slf4j;

/**
 * Two loggers are in use: the Lombok-generated log is used by the store-folder action, and the
 * Hutool logger field by the about and settings dialog handlers.
 */
@Slf4j
public class TopMenuBar extends JMenuBar {
    private static final Log logger = LogFactory.get();
    /**
     * Holds the one shared bar; it stays null until getInstance is first called.
     */
    private static TopMenuBar menuBar;

    /**
     * Resolved once, when the class is loaded: the configured language index picks a LocaleEnum
     * constant by position, so index 0 selects the first constant, and an index outside the enum's
     * range makes class initialisation fail.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client",
            LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * Private, so the only way to get a bar is getInstance.
     */
    private TopMenuBar() {

    }

    /**
     * Creates the bar on the first call and returns that same object on every later call.
     */
    public static TopMenuBar getInstance() {
        if (menuBar == null) {
            menuBar = new TopMenuBar();
        }
        return menuBar;
    }


    /**
     * <p> 初始化顶部菜单栏</p>
     */
    public void init() {
        // Menus are attached to the singleton, which is the same object as this when init is
        // called on the instance from getInstance.
        TopMenuBar topMenuBar = getInstance();
        JMenu fileMenu = new JMenu();
        fileMenu.setText(res.getString("file"));
        JMenuItem openStoreDirMenuItem = new JMenuItem();
        openStoreDirMenuItem.setText(res.getString("openStorePath"));
        // Opens the download save folder taken from the configuration; see openStoreDirAction.
        openStoreDirMenuItem.addActionListener(e -> openStoreDirAction());
        fileMenu.add(openStoreDirMenuItem);
        JMenuItem openBatchUrlInsertMenuItem = new JMenuItem();
        openBatchUrlInsertMenuItem.setText(res.getString("batchDownload"));
        openBatchUrlInsertMenuItem.addActionListener(e -> {
            // The batch dialog starts with an empty list.
            BatchUrlListDialog batchUrlListDialog = new BatchUrlListDialog(new ArrayList<>());
            batchUrlListDialog.setVisible(true);
            batchUrlListDialog.pack();
        });
        fileMenu.add(openBatchUrlInsertMenuItem);
        topMenuBar.add(fileMenu);
        JMenu appMenu = new JMenu();
        appMenu.setText(res.getString("setting"));
        JMenuItem settingMenuItem = new JMenuItem();
        settingMenuItem.setText(res.getString("generalSettings"));
        // F4 opens the general settings without going through the menu.
        settingMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        settingMenuItem.addActionListener(e -> settingActionPerformed());
        appMenu.add(settingMenuItem);
        JMenuItem notifySettingMenuItem = new JMenuItem();
        notifySettingMenuItem.setText(res.getString("notificationSettings"));
        notifySettingMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        notifySettingMenuItem.addActionListener(e -> notifySettingActionPerformed());
        appMenu.add(notifySettingMenuItem);
        JMenuItem cookieSettingMenuItem = new JMenuItem();
        cookieSettingMenuItem.setText(res.getString("cookieManagement"));
        cookieSettingMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        cookieSettingMenuItem.addActionListener(e -> cookieSettingActionPerformed());
        appMenu.add(cookieSettingMenuItem);
        JMenuItem videoListMonitorSettingMenuItem = new JMenuItem();
        videoListMonitorSettingMenuItem.setText(res.getString("videoListMonitorSettings"));
        videoListMonitorSettingMenuItem.addActionListener(e -> videoListMonitorSettingActionPerformed());
        appMenu.add(videoListMonitorSettingMenuItem);
        JMenuItem parseHistoryMenuItem = new JMenuItem();
        parseHistoryMenuItem.setText(res.getString("parseHistory"));
        parseHistoryMenuItem.addActionListener(e -> {
            // Uses the main frame as owner, so the history dialog is tied to that window.
            ParseHistoryDialog parseHistoryDialog = new ParseHistoryDialog(App.mainFrame);
            parseHistoryDialog.pack();
            parseHistoryDialog.setVisible(true);
        });
        appMenu.add(parseHistoryMenuItem);
        JMenuItem webSettingMenuItem = new JMenuItem();
        webSettingMenuItem.setText(res.getString("webSettings"));
        webSettingMenuItem.addActionListener(e -> webSettingActionPerformed());
        appMenu.add(webSettingMenuItem);
        topMenuBar.add(appMenu);

        JMenu userMenu = new JMenu(res.getString("user"));
        topMenuBar.add(userMenu);
        // The label is chosen from the login state at build time; afterwards only
        // markLoginToLogout and markLogoutToLogin change it.
        this.loginMenuItem = new JMenuItem(res.getString("login"));
        if (App.config.isLogin()) {
            loginMenuItem.setText(res.getString("logout"));
        }
        userMenu.add(loginMenuItem);
        loginMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The login state is read again on each click, so the action follows the current
                // state even if the label has not been updated.
                if (App.config.isLogin()) {
                    // The logout request runs off the event thread, so the menu stays responsive
                    // while it is in progress.
                    BackGroundUtil.doBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UserServiceClient.INSTANCE.logout();
                                // The token is cleared and the label flipped only after logout
                                // returns normally; if logout throws, both stay as they were and
                                // the user is asked to retry.
                                App.config.setLoginToken(null);
                                markLogoutToLogin();
                            } catch (Exception exception) {
                                // Any exception from the logout call, whatever its cause, ends up
                                // in this single retry prompt.
                                JOptionPane.showConfirmDialog(App.mainFrame.getContentPane(), res.getString("logoutFailedRetry"));
                            }
                        }
                    });
                } else {
                    // Not logged in: shows the login dialog; this branch does not change the
                    // item's label.
                    LoginDialog loginDialog = new LoginDialog();
                    loginDialog.pack();
                    loginDialog.setVisible(true);
                }
            }
        });
        JMenuItem userMenuItem = new JMenuItem(res.getString("userInfo"));
        userMenuItem.addActionListener(e -> userActionPerformed());
        userMenu.add(userMenuItem);

        JMenu toolMenu = new JMenu(res.getString("toolbox"));
        topMenuBar.add(toolMenu);
        // The toolbox items are built in a separate method, which keeps init to menu layout.
        createToolMenu(toolMenu);

        JMenu helpMenu = new JMenu();
        helpMenu.setText(res.getString("help"));
        topMenuBar.add(helpMenu);
        JMenuItem openGuideMenuItem = new JMenuItem();
        openGuideMenuItem.setText(res.getString("restartGuide"));
        // Restarts the in-app guide wizard rather than opening a web page.
        openGuideMenuItem.addActionListener(e -> UserGuideWizard.showAppGuide());
        helpMenu.add(openGuideMenuItem);
        JMenuItem firstTeachMenuItem = new JMenuItem();
        firstTeachMenuItem.setText(res.getString("gettingStartedTutorial"));
        // Opens the getting-started page in the system browser.
        firstTeachMenuItem.addActionListener(e -> BrowserUtil.openBrowser("https://www.videoapp.example/tutorial/1897639175791411201"));
        helpMenu.add(firstTeachMenuItem);

        JMenuItem checkUpdateMenuItem = new JMenuItem();
        checkUpdateMenuItem.setText(res.getString("checkUpdate"));
        checkUpdateMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        checkUpdateMenuItem.addActionListener(e -> checkUpdateActionPerformed());
        helpMenu.add(checkUpdateMenuItem);
        JMenuItem aboutMenuItem = new JMenuItem();
        aboutMenuItem.setText(res.getString("about"));
        aboutMenuItem.addActionListener(e -> aboutActionPerformed());
        helpMenu.add(aboutMenuItem);
        JMenuItem teachMenuItem = new JMenuItem();
        teachMenuItem.setText(res.getString("teach"));
        teachMenuItem.addActionListener(e -> openTutorialPageAction());
        helpMenu.add(teachMenuItem);
        JMenuItem supportHostListMenuItem = new JMenuItem();
        supportHostListMenuItem.setText(res.getString("supportHostList"));
        supportHostListMenuItem.addActionListener(e -> openSupportHostListPageAction());
        helpMenu.add(supportHostListMenuItem);
        JMenuItem openConfigStorePathMenuItem = new JMenuItem();
        // This label and the two below are fixed literals, not bundle lookups, so they do not
        // change with the selected language.
        openConfigStorePathMenuItem.setText("打开配置存储路径");
        openConfigStorePathMenuItem.addActionListener(e -> openConfigStorePath());
        helpMenu.add(openConfigStorePathMenuItem);
        JMenuItem openLogStorePathMenuItem = new JMenuItem();
        openLogStorePathMenuItem.setText("打开日志存储路径");
        openLogStorePathMenuItem.addActionListener(e -> openLogsStorePath());
        helpMenu.add(openLogStorePathMenuItem);
        JMenuItem clearInnerBrowserCacheMenuItem = new JMenuItem();
        clearInnerBrowserCacheMenuItem.setText("清空内置浏览器缓存");
        clearInnerBrowserCacheMenuItem.addActionListener(e -> clearBrowserCache());
        helpMenu.add(clearInnerBrowserCacheMenuItem);

        // The character-encoding help item is added only when running on Windows.
        if (OSinfo.isWindows()) {
            JMenuItem messyCodeMenuItem = new JMenuItem();
            messyCodeMenuItem.setText(res.getString("fixCjkEncodingIssue"));
            messyCodeMenuItem.addActionListener(e -> openMessyCodePageAction());
            helpMenu.add(messyCodeMenuItem);
        }
    }

    /**
     * The localized label of each tool item is also passed on as the title of the dialog it opens.
     * The first five tools use ToolBoxOperateDialog, the next four use
     * ToolBoxProcessOperateDialog, the metadata item runs in place, and the last item links to an
     * external page.
     */
    private void createToolMenu(JMenu toolMenu) {
        String avMerge = res.getString("mergeAudioAndVideo");
        JMenuItem avMergeMenuItem = new JMenuItem(avMerge);
        avMergeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each tool differs only in the ToolboxOperateType passed on; the dialog uses that
                // type to decide which operation runs.
                openToolboxOperateDialog(avMerge, ToolboxOperateType.AV_MERGE);
            }
        });
        toolMenu.add(avMergeMenuItem);
        String tsMerge = res.getString("mergeTsSegments");
        JMenuItem tsMergeMenuItem = new JMenuItem(tsMerge);
        tsMergeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openToolboxOperateDialog(tsMerge, ToolboxOperateType.TS_MERGE);
            }
        });
        toolMenu.add(tsMergeMenuItem);
        String btnFileMerge = res.getString("mergeFiles");
        JMenuItem btnFileMergeMenuItem = new JMenuItem(btnFileMerge);
        btnFileMergeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openToolboxOperateDialog(btnFileMerge, ToolboxOperateType.FILE_MERGE);
            }
        });
        toolMenu.add(btnFileMergeMenuItem);
        String btnExtractAv = res.getString("extractAudio");
        JMenuItem btnExtractAvMenuItem = new JMenuItem(btnExtractAv);
        btnExtractAvMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openToolboxOperateDialog(btnExtractAv, ToolboxOperateType.EXTRACT_AUDIO);
            }
        });
        toolMenu.add(btnExtractAvMenuItem);
        String btnSplitAv = res.getString("separateAudioAndVideo");
        JMenuItem btnSplitAvMenuItem = new JMenuItem(btnSplitAv);
        btnSplitAvMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openToolboxOperateDialog(btnSplitAv, ToolboxOperateType.AV_SPLIT);
            }
        });
        toolMenu.add(btnSplitAvMenuItem);
        String btnVideoTranscode = res.getString("videoRemux");
        JMenuItem btnVideoTranscodeMenuItem = new JMenuItem(btnVideoTranscode);
        btnVideoTranscodeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Transcoding tools go through the process dialog instead of the plain operate
                // dialog.
                openToolboxProcessOperateDialog(btnVideoTranscode, ToolboxOperateType.VIDEO_TRANSCODE);
            }
        });
        toolMenu.add(btnVideoTranscodeMenuItem);
        String btnAudioTranscode = res.getString("audioRemux");
        JMenuItem btnAudioTranscodeMenuItem = new JMenuItem(btnAudioTranscode);
        btnAudioTranscodeMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openToolboxProcessOperateDialog(btnAudioTranscode, ToolboxOperateType.AUDIO_TRANSCODE);
            }
        });
        toolMenu.add(btnAudioTranscodeMenuItem);
        String transcode2H264 = res.getString("encodeToH264");
        JMenuItem transcode2H264MenuItem = new JMenuItem(transcode2H264);
        transcode2H264MenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openToolboxProcessOperateDialog(transcode2H264, ToolboxOperateType.VIDEO_TO_H264);
            }
        });
        toolMenu.add(transcode2H264MenuItem);
        String transcode2Hevc = res.getString("encodeToHevc");
        JMenuItem transcode2HevcMenuItem = new JMenuItem(transcode2Hevc);
        transcode2HevcMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openToolboxProcessOperateDialog(transcode2Hevc, ToolboxOperateType.VIDEO_TO_H265);
            }
        });
        toolMenu.add(transcode2HevcMenuItem);
        String btnGetVideoMeta = res.getString("getMediaFileInfo");
        JMenuItem btnGetVideoMetaMenuItem = new JMenuItem(btnGetVideoMeta);
        btnGetVideoMetaMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Returns null when the user cancels the chooser, in which case nothing further
                // happens.
                File file = OpenDirectoryUtil.openFile(App.mainFrame);
                if (file != null) {
                    try {
                        // The extraction is called directly inside the menu listener, on the
                        // thread that dispatched the action, so the text dialog appears only after
                        // it returns.
                        String content = FfmpegUtil.extractMediaMetaStr(file.getAbsolutePath());
                        // 显示元数据文本
                        openShowTextContentDialog(file.getName(), content);
                    } catch (TimeoutException timeoutException) {
                        // A timeout gets its own message, separate from other failures.
                        JOptionPane.showMessageDialog(App.mainFrame, res.getString("metadataCheckTimeout"));
                    } catch (Exception exception) {
                        // Any other failure shows the localized text, a colon and the exception
                        // message, for example the failure text followed by ":" and "file not
                        // found".
                        JOptionPane.showMessageDialog(App.mainFrame, res.getString("metadataCheckFailed")+":" + exception.getMessage());
                    }

                }
            }
        });
        toolMenu.add(btnGetVideoMetaMenuItem);
        // Fixed label that is not taken from the bundle; the item opens an external tools page in
        // the browser.
        JMenuItem moreToolMenuItem = new JMenuItem("更多视频工具");
        moreToolMenuItem.addActionListener(e -> BrowserUtil.openBrowser("https://tool.mediatools.example/tools/video-audio.html"));
        toolMenu.add(moreToolMenuItem);
    }

    /**
     * Shows the given text in a ShowTextDialog, packing it before making it visible so it opens at
     * its preferred size.
     */
    private void openShowTextContentDialog(String title, String content) {
        ShowTextDialog showTextDialog = new ShowTextDialog(title, content);
        showTextDialog.pack();
        showTextDialog.setVisible(true);
    }

    /**
     * Opens the operate dialog for the given type and uses the title as its heading.
     */
    private void openToolboxOperateDialog(String title, ToolboxOperateType type) {
        ToolBoxOperateDialog toolBoxOperateDialog = new ToolBoxOperateDialog(title, type);
        toolBoxOperateDialog.pack();
        toolBoxOperateDialog.setVisible(true);
    }

    /**
     * Same steps as openToolboxOperateDialog, but with the process dialog used for transcoding
     * types.
     */
    private void openToolboxProcessOperateDialog(String title, ToolboxOperateType type) {
        ToolBoxProcessOperateDialog toolBoxOperateDialog = new ToolBoxProcessOperateDialog(title, type);
        toolBoxOperateDialog.pack();
        toolBoxOperateDialog.setVisible(true);
    }

    /**
     * Public and assigned only inside init; it stays null until init has run, so the two mark
     * methods below need init to have run first.
     */
    public JMenuItem loginMenuItem;

    /**
     * Relabels the shared login item to the logout text.
     */
    public void markLoginToLogout() {
        loginMenuItem.setText(res.getString("logout"));
    }

    /**
     * Relabels the item back to the login text; the background logout task calls this after a
     * successful logout.
     */
    public void markLogoutToLogin() {
        loginMenuItem.setText(res.getString("login"));
    }

    /**
     * True while an update check is in progress; it is checked and set by the click handler and
     * cleared by the worker.
     */
    private final AtomicBoolean updateChecking = new AtomicBoolean(false);

    /**
     * The method is synchronized, so the check and the set happen as one step: if the item is
     * triggered twice quickly, the second call sees true and returns without queuing another
     * check.
     */
    private synchronized void checkUpdateActionPerformed() {
        if (updateChecking.get()) {
            return;
        }
        updateChecking.set(true);
        // The check runs on the wait executor, so the event thread returns at once.
        GlobalExecutor.getWaitExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    UpgradeUtil.checkUpdate(false);
                } catch (IOException e) {
                    // Only an IOException produces this network-error message; other exceptions
                    // still reach the finally block.
                    JOptionPane.showMessageDialog(App.mainFrame, res.getString("checkUpdateFail"), res.getString("netException"), JOptionPane.INFORMATION_MESSAGE);

                } finally {
                    // Clears the flag on every exit path, so a failed check does not block later
                    // checks.
                    updateChecking.set(false);
                }

            }
        });
    }

    /**
     * Errors while building or showing the about dialog are logged and not passed on to the
     * caller.
     */
    private void aboutActionPerformed() {
        try {
            AboutDialog dialog = new AboutDialog();
            dialog.pack();
            dialog.setVisible(true);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void openTutorialPageAction() {
        String url = "https://www.videoapp.example/tutorial";
        BrowserUtil.openBrowser(url);
    }

    private void openMessyCodePageAction() {
        String url = "https://www.videoapp.example/tutorial/1878045412760846337";
        BrowserUtil.openBrowser(url);
    }

    private void openSupportHostListPageAction() {
        String host = "https://www.videoapp.example";
        // The support-list page is the site root with a query parameter appended to the host.
        String url = host + "/?website=1";
        BrowserUtil.openBrowser(url);
    }

    private void openStoreDirAction() {
        // The folder comes from the configured save path at the moment of the click, so changes
        // made in settings take effect without rebuilding the menu.
        File file = new File(App.config.getSaveFilePath());
        try {
            SystemUtil.openWindowsFile(file);
        } catch (IOException ioException) {
            // A failure to open the folder is only logged; the user sees no message.
            log.warn("save path open fail", ioException);
        }
    }

    /**
     * Delegates application shutdown to Init.shutdown.
     */
    private void exitActionPerformed() {
        Init.shutdown();
    }

    /**
     * Like the other settings handlers below, this one catches any exception from constructing or
     * showing the dialog and logs it, so a broken dialog does not break the menu listener.
     */
    private void settingActionPerformed() {

        try {
            SettingDialog dialog = new SettingDialog();
            dialog.pack();
            dialog.setVisible(true);

        } catch (Exception e) {
            logger.error(e);
        }

    }

    private void notifySettingActionPerformed() {

        try {
            NotifySettingDialog dialog = new NotifySettingDialog();
            dialog.pack();
            dialog.setVisible(true);
        } catch (Exception e) {
            logger.error(e);
        }

    }

    private void videoListMonitorSettingActionPerformed() {

        try {
            VideoListMonitorSettingDialog dialog = new VideoListMonitorSettingDialog();
            dialog.pack();
            dialog.setVisible(true);
        } catch (Exception e) {
            logger.error(e);
        }

    }

    private void webSettingActionPerformed() {

        try {
            WebSettingDialog dialog = new WebSettingDialog();
            dialog.pack();
            dialog.setVisible(true);

        } catch (Exception e) {
            logger.error(e);
        }

    }

    private void cookieSettingActionPerformed() {

        try {
            CookieEditorDialog dialog = new CookieEditorDialog();
            dialog.pack();
            dialog.setVisible(true);
        } catch (Exception e) {
            logger.error(e);
        }

    }

    /**
     * Unlike the settings handlers, this handler has no try/catch, so exceptions from UserDialog
     * propagate out of the listener.
     */
    private void userActionPerformed() {
        UserDialog userDialog = new UserDialog();
        userDialog.pack();
        userDialog.setVisible(true);
    }

    private void openConfigStorePath() {
        // The settings path points at a file, so its parent directory is opened instead of the
        // file itself.
        String path = ConfigUtil.getInstance().getSettingFilePath();
        try {
            File file = new File(path);
            SystemUtil.openWindowsFile(file.getParentFile());
        } catch (IOException ex) {
            // The message is shown as an internal dialog with this bar as its parent, and the
            // exception text is appended to the localized help text.
            JOptionPane.showInternalMessageDialog(this,res.getString("openFileFailHelpMessage")+ ex.getMessage());
        }
    }

    private void openLogsStorePath() {
        // The log path is opened as it is, without going up to its parent, unlike
        // openConfigStorePath.
        String path = ConfigUtil.getInstance().getLogFilePath();
        try {
            File file = new File(path);
            SystemUtil.openWindowsFile(file);
        } catch (IOException ex) {
            JOptionPane.showInternalMessageDialog(this,res.getString("openFileFailHelpMessage") + ex.getMessage());
        }
    }

    private void clearBrowserCache() {
        // Removes the built-in browser's data folder; Hutool's FileUtil.del deletes directories
        // recursively, and a missing path leaves nothing to do.
        String path = ConfigUtil.getInstance().getBrowserPath();
        File file = new File(path);
        if (file.exists()) {
            FileUtil.del(path);
        }
    }
}
