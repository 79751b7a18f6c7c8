/*
 * Static entry points that each open a browser-backed window while a LoadingDialog is shown. Most
 * of them fetch a key from UserServiceClient.huoquliulanqimiyao on a background thread. If the
 * fetch fails, closeAndShowKeyFailure is posted and the method returns. Otherwise BrowserHelper
 * turns the key into a BrowserInstance, which opens a BrowserFrame with a chosen operation type,
 * or a BrowserLinkExtractFrame. Errors after the key fetch are only logged, and a finally block
 * disposes the dialog. Only getCookie guards against being run twice at once, using the shared
 * getCookieFlag. openDownloadSiteFrame skips the key and builds DownloadSiteFrame, which fetches
 * its own.
 */
package com.obdavex.kedo.gui.frame;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.enums.BrowserOprType;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.dialog.LoadingDialog;
import com.obdavex.kedo.utils.BackGroundUtil;

import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameBrowserHelper {

    private static final Logger log = LoggerFactory.getLogger(FrameBrowserHelper.class);

    /**
     * Static, so it is shared by all getCookie calls; it is set before the background task and
     * cleared on both the key-failure return and the second try's finally.
     */
    private static AtomicBoolean getCookieFlag = new AtomicBoolean(false);

    /**
     * Loaded once when the class loads, indexing LocaleEnum.values() by the configured language; a
     * later language change does not reload it, and an index past the enum's length fails class
     * loading.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * 开始获取Cookie
     */
    public static void getCookie(VideoHostEnum videoHostEnum) {
        // A second call while a fetch is in progress returns at once, without a dialog or browser.
        if (getCookieFlag.get()) {
            // 已经在获取中，禁止重复触发
            return;
        }
        getCookieFlag.set(true);
        // The bundle text is a format string; formatted fills its placeholder with the host's
        // description.
        LoadingDialog loadingDialog = new LoadingDialog(null, res.getString("openingBrowserLoginPrompt").formatted(videoHostEnum.getDesc()));
        // Posted to the event thread, so the background task may start before the dialog appears.
        SwingUtilities.invokeLater(()->loadingDialog.setVisible(true));
        BackGroundUtil.doBackground(() -> {
            String key = null;
            try {
                //生成浏览器获取密钥
                key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception e) {
                log.error("can not get k", e);
                // Cleared here because this return skips the second try, whose finally clears the
                // flag on every other path.
                getCookieFlag.set(false);
                closeAndShowKeyFailure(loadingDialog, e);
                return;
            }
            try {
                // Everything from here to init runs on the background thread; the get_page
                // operation is tied to the chosen host.
                BrowserInstance browserInstance = BrowserHelper.getBrowserInstance(key);
                BrowserFrameParam browserFrameParam = new BrowserFrameParam();
                browserFrameParam.setBrowserInstance(browserInstance)
                        .setVideoHostEnum(videoHostEnum)
                        .setBrowserOprType(BrowserOprType.get_page);
                BrowserFrame browserFrame = new BrowserFrame(browserFrameParam);
                browserFrame.init();
            } catch (Exception e) {
                log.error("browser open fail", e);
                // Only logged: the user sees the loading dialog close with no error message, and
                // finally still clears the flag.
                return;
            } finally {
                getCookieFlag.set(false);
                // Disposed directly from the background thread, unlike the key-failure path, which
                // posts its dispose.
                loadingDialog.dispose();
            }
        });
    }

    /**
     * 资源嗅探
     */
    public static void openSniffer() {
        // Same flow as getCookie but with no re-entry guard and no host, using the video_sniff
        // operation.
        LoadingDialog loadingDialog = new LoadingDialog(null, res.getString("openingSniffer"));
        SwingUtilities.invokeLater(()->loadingDialog.setVisible(true));
        BackGroundUtil.doBackground(() -> {
            String key = null;
            try {
                //生成浏览器获取密钥
                key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception e) {
                log.error("can not get k", e);
                closeAndShowKeyFailure(loadingDialog, e);
                return;
            }
            try {
                BrowserInstance browserInstance = BrowserHelper.getBrowserInstance(key);
                BrowserFrameParam browserFrameParam = new BrowserFrameParam();
                browserFrameParam.setBrowserInstance(browserInstance)
                        .setBrowserOprType(BrowserOprType.video_sniff);
                BrowserFrame browserFrame = new BrowserFrame(browserFrameParam);
                browserFrame.init();
            } catch (Exception e) {
                log.error("browser open fail", e);
                return;
            } finally {
                loadingDialog.dispose();
            }
        });
    }

    /**
     * 打开资源提取界面
     */
    public static void openExtractResource()
    {
        // Same flow, opening the browser frame with the extract_page_resource operation.
        LoadingDialog loadingDialog = new LoadingDialog(null, res.getString("openingBrowser"));
        SwingUtilities.invokeLater(()->loadingDialog.setVisible(true));
        BackGroundUtil.doBackground(() -> {
            String key = null;
            try {
                //生成浏览器获取密钥
                key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception e) {
                log.error("can not get k", e);
                closeAndShowKeyFailure(loadingDialog, e);
                return;
            }
            try {
                BrowserInstance browserInstance = BrowserHelper.getBrowserInstance(key);
                BrowserFrameParam browserFrameParam = new BrowserFrameParam();
                browserFrameParam.setBrowserInstance(browserInstance)
                        .setBrowserOprType(BrowserOprType.extract_page_resource);
                BrowserFrame browserFrame = new BrowserFrame(browserFrameParam);
                browserFrame.init();
            } catch (Exception e) {
                log.error("browser open fail", e);
                return;
            } finally {
                loadingDialog.dispose();
            }
        });
    }

    /**
     * 提取网页链接
     */
    public static void openLinkExtract() {
        // Unlike the other methods, the link extract frame is built on the event thread via
        // invokeLater, while the browser instance is made here in the background.
        LoadingDialog loadingDialog = new LoadingDialog(null, res.getString("openingBrowser"));
        SwingUtilities.invokeLater(()->loadingDialog.setVisible(true));
        BackGroundUtil.doBackground(() -> {
            String key = null;
            try {
                // 生成浏览器获取密钥
                key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception e) {
                log.error("can not get k", e);
                closeAndShowKeyFailure(loadingDialog, e);
                return;
            }
            try {
                // 获取浏览器实例
                BrowserInstance browserInstance = BrowserHelper.getBrowserInstance(key);
                // 打开链接提取界面
                SwingUtilities.invokeLater(() -> new BrowserLinkExtractFrame(browserInstance));
            } catch (Exception e) {
                log.error("browser open fail", e);
                return;
            } finally {
                // Runs right after the frame is posted, so the dialog can close before the frame
                // has appeared.
                loadingDialog.dispose();
            }
        });
    }

    /**
     * 下载整站资源
     */
    public static void openDownloadSite() {
        // Opens a BrowserFrame with the download_site operation, which is separate from
        // DownloadSiteFrame below.
        LoadingDialog loadingDialog = new LoadingDialog(null, res.getString("openingBrowser"));
        SwingUtilities.invokeLater(()->loadingDialog.setVisible(true));
        BackGroundUtil.doBackground(() -> {
            String key = null;
            try {
                // 生成浏览器获取密钥
                key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception e) {
                log.error("can not get k", e);
                closeAndShowKeyFailure(loadingDialog, e);
                return;
            }
            try {
                // 获取浏览器实例
                BrowserInstance browserInstance = BrowserHelper.getBrowserInstance(key);
                BrowserFrameParam browserFrameParam = new BrowserFrameParam();
                browserFrameParam.setBrowserInstance(browserInstance)
                        .setBrowserOprType(BrowserOprType.download_site);
                BrowserFrame browserFrame = new BrowserFrame(browserFrameParam);
                browserFrame.init();
            } catch (Exception e) {
                log.error("browser open fail", e);
            } finally {
                loadingDialog.dispose();
            }
        });
    }

    /**
     * 打开整站资源下载器界面
     */
    public static void openDownloadSiteFrame() {
        // The dialog text is a fixed string, not taken from the resource bundle.
        LoadingDialog loadingDialog = new LoadingDialog(null, "正在打开整站资源下载器...");
        SwingUtilities.invokeLater(()->loadingDialog.setVisible(true));
        BackGroundUtil.doBackground(() -> {
            try {
                try {
                    // 打开整站资源下载器界面
                    new DownloadSiteFrame();
                } catch (Exception e) {
                    log.error("打开整站资源下载器失败", e);
                    // The error box is shown from the background thread; finally then disposes the
                    // loading dialog.
                    JOptionPane.showMessageDialog(null, "打开整站资源下载器失败：" + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
                } finally {
                    loadingDialog.dispose();
                }
            } catch (Exception e) {
                log.error("打开整站资源下载器失败", e);
                // Reached only if the inner handler or its finally throws; it disposes the dialog
                // again so it does not stay open.
                loadingDialog.dispose();
            }
        });
    }

    /**
     * Closes the loading dialog and shows why the browser key could not be had. Posted after the
     * dialog's own setVisible, so it is closed even when the fetch fails at once.
     */
    private static void closeAndShowKeyFailure(LoadingDialog loadingDialog, Exception e) {
        SwingUtilities.invokeLater(() -> {
            loadingDialog.dispose();
            // The bundle's batchVideoOpenBrowserFail text is filled with the exception message and
            // shown after the dialog has been disposed in the same posted task.
            JOptionPane.showMessageDialog(null, res.getString("batchVideoOpenBrowserFail").formatted(e.getMessage()), res.getString("message"), JOptionPane.ERROR_MESSAGE);
        });
    }

}
