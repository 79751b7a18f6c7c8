/*
 * Adapts the web interface's download, settings, cookie, monitor, account and user-page calls onto
 * the desktop application's singletons: the main window's table model, the download window
 * service, the configuration object and several stateless services. Download-queue operations find
 * a DownloaderItem by scanning the table's SELF_INDEX column, then stop, retry, cancel or delete
 * it and persist the change through the downloader item service. Every read or change of the Swing
 * table is routed through runUi, which runs the work on the event dispatch thread and blocks the
 * web thread until it finishes. Settings updates validate first, then copy only the non-null
 * fields into the configuration and save it. Web-server lifecycle changes are deferred to a
 * short-lived daemon thread.
 */
package com.obdavex.kedo.web;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.obdavex.client.channels.WxChannelDownloadSync;
import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.enums.MessageTypeEnum;
import com.obdavex.client.enums.ThemeEnum;
import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.message.MessageSender;
import com.obdavex.client.message.impl.BarkMessageSenderImpl;
import com.obdavex.client.message.impl.DingtalkMessageSenderImpl;
import com.obdavex.client.message.impl.FeishuMessageSenderImpl;
import com.obdavex.client.message.impl.QiweiMessageSenderImpl;
import com.obdavex.client.message.impl.ServerJiangMessageSenderImpl;
import com.obdavex.client.message.impl.TelegramMessageSenderImpl;
import com.obdavex.client.message.impl.XizhiMessageSenderImpl;
import com.obdavex.client.model.AuthenticationResponse;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.FindPasswordRequest;
import com.obdavex.client.model.HostCookieEntity;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.MessageItem;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.model.UserInfo;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.client.service.HostCookieService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.SystemUtil;
import com.obdavex.common.component.Result;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.utils.MyPathUtil;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.component.TopMenuBar;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.monitor.VideoListCallbackRecord;
import com.obdavex.kedo.monitor.VideoListCallbackRecordStore;
import com.obdavex.kedo.monitor.VideoListMonitorCallbackService;
import com.obdavex.web.ObdavexWebAppBridge;
import com.obdavex.web.ObdavexWebService;
import com.obdavex.web.model.WebAccountVO;
import com.obdavex.web.model.WebCookieItemVO;
import com.obdavex.web.model.WebDownloadItemVO;
import com.obdavex.web.model.WebMonitorHistoryVO;
import com.obdavex.web.model.WebMonitorSettingsVO;
import com.obdavex.web.model.WebNotifySettingsVO;
import com.obdavex.web.model.WebParseJobVO;
import com.obdavex.web.model.WebParseRequestVO;
import com.obdavex.web.model.WebSharedSettingsVO;
import com.obdavex.web.model.WebStatusVO;
import com.obdavex.web.model.WebUserPageBrowserInputVO;
import com.obdavex.web.model.WebUserPageDownloadRequestVO;
import com.obdavex.web.model.WebUserPageExtractRequestVO;
import com.obdavex.web.model.WebUserPageHistoryVO;
import com.obdavex.web.model.WebUserPageSessionVO;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kedo 的 WebBridge 实现，把 Web API 翻译为对 MainWindowTable / DownloaderItemService 等单例的调用。
 * <p>所有 UI 操作统一通过 {@link #runUi(Callable)} 调度到 EDT，避免在 Web 线程直接改 Swing 状态。</p>
 */
public class KedoWebAppBridge implements ObdavexWebAppBridge {

    /**
     * Used only by scheduleWebAction to record failures of deferred web-server start, stop or
     * refresh actions.
     */
    private static final Logger log = LoggerFactory.getLogger(KedoWebAppBridge.class);

    /**
     * The three service singletons are looked up once, when the bridge is constructed. Every
     * method on this instance then shares the same configuration and persistence objects.
     */
    private final ConfigUtil configUtil = ConfigUtil.getInstance();
    private final DownloaderItemService downloaderItemService = DownloaderItemService.getINSTANCE();
    private final HostCookieService hostCookieService = HostCookieService.INSTANCE;

    @Override
    public List<WebDownloadItemVO> listDownloads() {
        // Snapshots the table inside one EDT task, so the row indexes written into each view
        // object match the table at that moment. They can go stale as soon as the list is
        // returned. Rows whose SELF_INDEX cell is not a DownloaderItem are skipped, and a missing
        // model yields an empty list.
        return runUi(() -> {
            List<WebDownloadItemVO> result = new ArrayList<>();
            DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
            if (model == null) {
                return result;
            }
            for (int i = 0; i < model.getRowCount(); i++) {
                Object value = model.getValueAt(i, DownloaderItem.SELF_INDEX);
                if (value instanceof DownloaderItem item) {
                    result.add(toVo(item, i));
                }
            }
            return result;
        });
    }

    /** 用默认解析参数加入队列。 */
    @Override
    public void parseAndDownload(String url) {
        // Wraps the single URL in a one-element list. It then takes the same path as a batch
        // submission with default request options.
        parseAndDownload(List.of(url));
    }

    @Override
    public void parseAndDownload(Collection<String> urls) {
        // An empty request object, rather than null, is passed here. toParseParam therefore takes
        // its non-null branch, where blank type and language still fall back to "single" and "cn"
        // and every flag becomes false.
        parseAndDownload(new WebParseRequestVO(), urls);
    }

    @Override
    public List<WebParseJobVO> parseAndDownload(WebParseRequestVO request, Collection<String> urls) {
        // Each non-blank URL is trimmed and enqueued as its own parse job, in input order, and the
        // returned list holds one job view per enqueued URL. Duplicate URLs are not merged, so
        // they produce separate jobs. A null or empty collection returns an empty list without
        // touching the queue.
        List<WebParseJobVO> jobs = new ArrayList<>();
        if (urls == null || urls.isEmpty()) {
            return jobs;
        }
        for (String raw : urls) {
            if (StrUtil.isBlank(raw)) {
                continue;
            }
            jobs.add(WebParseQueue.getInstance().enqueue(toParseParam(request, raw.trim())));
        }
        return jobs;
    }

    @Override
    public List<WebParseJobVO> listParseJobs() {
        // The parse-job methods that follow only delegate to the WebParseQueue singleton. Listing,
        // cancelling, retrying and clearing finished jobs all act on that one shared queue.
        return WebParseQueue.getInstance().list();
    }

    @Override
    public void cancelParseJob(String id) {
        WebParseQueue.getInstance().cancel(id);
    }

    @Override
    public void retryParseJob(String id) {
        WebParseQueue.getInstance().retry(id);
    }

    @Override
    public void clearParseJobs() {
        WebParseQueue.getInstance().clearFinished();
    }

    private UrlParseParam toParseParam(WebParseRequestVO request, String url) {
        // Builds the parse parameter for one URL. With a null request only URL, type "single",
        // language "cn" and silent mode are set. Otherwise blank type and language fall back to
        // those same defaults, and each Boolean flag goes through Boolean.TRUE.equals, so null
        // counts as false.
        UrlParseParam param = new UrlParseParam().setUrl(url);
        if (request == null) {
            return new UrlParseParam()
                    .setUrl(url)
                    .setType("single")
                    .setLanguage("cn")
                    .setSilent(true);
        }
        // Silent mode is forced on in both branches, whatever the request says. Cookie,
        // destination directory, yt-dlp parameter and author are copied as given, including null.
        param.setNewTitle(request.getNewTitle())
                .setType(StrUtil.blankToDefault(request.getType(), "single"))
                .setLanguage(StrUtil.blankToDefault(request.getLanguage(), "cn"))
                .setCookie(request.getCookie())
                .setDestDir(request.getDestDir())
                .setYtdlpParam(request.getYtdlpParam())
                .setAuthor(request.getAuthor())
                .setSelectQuality(Boolean.TRUE.equals(request.getSelectQuality()))
                .setDownloadYoutubeVR(Boolean.TRUE.equals(request.getDownloadYoutubeVR()))
                .setMustFileMerge(Boolean.TRUE.equals(request.getMustFileMerge()))
                .setBilibiliUseNotEncrytLink(Boolean.TRUE.equals(request.getBilibiliUseNotEncrytLink()))
                .setNotUseCookie(Boolean.TRUE.equals(request.getNotUseCookie()))
                .setUseFFmpeg(Boolean.TRUE.equals(request.getUseFFmpeg()))
                .setSilent(true);
        return param;
    }

    @Override
    public void pause(Integer id) {
        // Order matters here. unmarkStatus is handed the item's current status before it is
        // overwritten with TEMPSTOP, so the table can take the item out of the old status. Setting
        // TEMPSTOP first would unmark the wrong status. The update then persists the new status.
        runUi(() -> {
            ItemHit hit = findById(id);
            if (hit == null) {
                return;
            }
            MainWindow.getInstance().getDownloadWindowsService().tempStopDownload(hit.item);
            MainWindowTable.getINSTANCE().unmarkStatus(hit.item.getDownloadStatusEnum());
            hit.item.setDownloadStatusEnum(DownloadStatusEnum.TEMPSTOP);
            downloaderItemService.update(hit.item);
        });
    }

    @Override
    public void cancel(Integer id) {
        // An unknown or null id does nothing. Otherwise the running download is cancelled, the
        // table row found in this same EDT task is marked cancelled by index, and the item is
        // saved.
        runUi(() -> {
            ItemHit hit = findById(id);
            if (hit == null) {
                return;
            }
            MainWindow.getInstance().getDownloadWindowsService().cancelDownload(hit.item);
            MainWindowTable.getINSTANCE().cancelRow(hit.rowIndex);
            downloaderItemService.update(hit.item);
        });
    }

    @Override
    public void retry(Integer id) {
        // doRetry receives the main frame as its parent component. The table statistics are
        // refreshed afterwards so the counts reflect the retried item.
        runUi(() -> {
            ItemHit hit = findById(id);
            if (hit == null) {
                return;
            }
            MainWindow.getInstance().getDownloadWindowsService().doRetry(hit.item, App.mainFrame);
            MainWindowTable.getINSTANCE().refreshStatistic();
        });
    }

    @Override
    public void delete(Integer id) {
        // The download is cancelled before the row is removed, so no transfer keeps running for an
        // item the table no longer shows. The row index is used within the same EDT task that
        // found it, and the item is then deleted from storage.
        runUi(() -> {
            ItemHit hit = findById(id);
            if (hit == null) {
                return;
            }
            MainWindow.getInstance().getDownloadWindowsService().cancelDownload(hit.item);
            MainWindowTable.getINSTANCE().deleteRow(hit.rowIndex);
            downloaderItemService.delete(hit.item);
        });
    }

    @Override
    public void retryExtract(Integer id) {
        // The status is set to RETRY before retryExtract is called. The download service therefore
        // sees the item already in retry state. Unlike pause, the status change is not persisted
        // here.
        runUi(() -> {
            ItemHit hit = findById(id);
            if (hit == null) {
                return;
            }
            hit.item.setDownloadStatusEnum(DownloadStatusEnum.RETRY);
            MainWindow.getInstance().getDownloadWindowsService().retryExtract(hit.item, App.mainFrame);
        });
    }

    @Override
    public void openFile(Integer id) {
        // Only the table lookup runs on the EDT. The file checks and opening then run on the
        // calling web thread. A missing task, a missing file or an IOException from the system
        // opener each become an IllegalArgumentException with a message for the web client.
        ItemHit hit = runUi(() -> findById(id));
        if (hit == null || hit.item == null) {
            throw new IllegalArgumentException("任务不存在");
        }
        File file = hit.item.getFile();
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("文件不存在");
        }
        try {
            SystemUtil.openWindowsFile(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("打开文件失败: " + e.getMessage());
        }
    }

    @Override
    public void pauseAll() {
        // Applies the same stop, unmark, set TEMPSTOP and persist sequence as pause. It acts only
        // on rows whose status isActive accepts, and rows in any other state are left untouched.
        runUi(() -> {
            DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
            if (model == null) {
                return;
            }
            for (int i = 0; i < model.getRowCount(); i++) {
                Object value = model.getValueAt(i, DownloaderItem.SELF_INDEX);
                if (value instanceof DownloaderItem item && isActive(item)) {
                    MainWindow.getInstance().getDownloadWindowsService().tempStopDownload(item);
                    MainWindowTable.getINSTANCE().unmarkStatus(item.getDownloadStatusEnum());
                    item.setDownloadStatusEnum(DownloadStatusEnum.TEMPSTOP);
                    downloaderItemService.update(item);
                }
            }
        });
    }

    @Override
    public void cancelAll() {
        runUi(() -> {
            DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
            if (model == null) {
                return;
            }
            // A row is cancelled only when its status ordinal is below FINISH's ordinal, so this
            // depends on the declaration order of DownloadStatusEnum. Items with a null status are
            // skipped. The row stays in the table; only its status becomes CANCEL and is
            // persisted.
            for (int i = model.getRowCount() - 1; i >= 0; i--) {
                Object value = model.getValueAt(i, DownloaderItem.SELF_INDEX);
                if (value instanceof DownloaderItem item) {
                    if (item.getDownloadStatusEnum() != null
                            && item.getDownloadStatusEnum().ordinal() < DownloadStatusEnum.FINISH.ordinal()) {
                        MainWindow.getInstance().getDownloadWindowsService().cancelDownload(item);
                        item.setDownloadStatusEnum(DownloadStatusEnum.CANCEL);
                        downloaderItemService.update(item);
                    }
                }
            }
        });
    }

    @Override
    public void retryAll() {
        // Only items in NONE, FAIL, CANCEL, CLOSE or TEMPSTOP are retried. Active and finished
        // items are left alone. The statistics are refreshed once after the loop rather than per
        // item.
        runUi(() -> {
            DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
            if (model == null) {
                return;
            }
            for (int i = model.getRowCount() - 1; i >= 0; i--) {
                Object value = model.getValueAt(i, DownloaderItem.SELF_INDEX);
                if (value instanceof DownloaderItem item && item.getDownloadStatusEnum() != null) {
                    DownloadStatusEnum status = item.getDownloadStatusEnum();
                    if (status == DownloadStatusEnum.NONE
                            || status == DownloadStatusEnum.FAIL
                            || status == DownloadStatusEnum.CANCEL
                            || status == DownloadStatusEnum.CLOSE
                            || status == DownloadStatusEnum.TEMPSTOP) {
                        MainWindow.getInstance().getDownloadWindowsService().doRetry(item, App.mainFrame);
                    }
                }
            }
            MainWindowTable.getINSTANCE().refreshStatistic();
        });
    }

    @Override
    public void clearFinished() {
        runUi(() -> {
            DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
            if (model == null) {
                return;
            }
            // The loop runs from the last row to the first because rows are removed inside it.
            // Removing row i shifts only the rows after i, which have already been visited. For
            // example, with rows 0 to 4, removing row 3 leaves rows 0 to 2 at their indexes for
            // the next steps.
            for (int i = model.getRowCount() - 1; i >= 0; i--) {
                Object value = model.getValueAt(i, DownloaderItem.SELF_INDEX);
                if (value instanceof DownloaderItem item && item.getDownloadStatusEnum() == DownloadStatusEnum.FINISH) {
                    model.removeRow(i);
                    downloaderItemService.delete(item);
                }
            }
        });
    }

    @Override
    public void clearFailed() {
        // Same backward removal as clearFinished, but only for FAIL items. Each removed row is
        // also deleted from persistent storage.
        runUi(() -> {
            DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
            if (model == null) {
                return;
            }
            for (int i = model.getRowCount() - 1; i >= 0; i--) {
                Object value = model.getValueAt(i, DownloaderItem.SELF_INDEX);
                if (value instanceof DownloaderItem item && item.getDownloadStatusEnum() == DownloadStatusEnum.FAIL) {
                    model.removeRow(i);
                    downloaderItemService.delete(item);
                }
            }
        });
    }

    @Override
    public void clearAllExceptDownloading() {
        // Removes every item isActive rejects, which includes finished, failed, paused and
        // null-status items. Each one is cancelled first. Items that WxChannelDownloadSync
        // recognises are also forgotten there before the row and stored item are removed.
        runUi(() -> {
            DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
            if (model == null) {
                return;
            }
            for (int i = model.getRowCount() - 1; i >= 0; i--) {
                Object value = model.getValueAt(i, DownloaderItem.SELF_INDEX);
                if (value instanceof DownloaderItem item && !isActive(item)) {
                    MainWindow.getInstance().getDownloadWindowsService().cancelDownload(item);
                    if (WxChannelDownloadSync.isSphItem(item)) {
                        WxChannelDownloadSync.getInstance().forgetSph(item);
                    }
                    model.removeRow(i);
                    downloaderItemService.delete(item);
                }
            }
        });
    }

    @Override
    public void openSaveDir() {
        // Both folder shortcuts read the current configured path at call time and open it with
        // openDir. A blank or missing path raises an IllegalArgumentException naming which folder
        // it was.
        openDir(configUtil.getSaveFilePath(), "保存路径");
    }

    @Override
    public void openTempDir() {
        openDir(configUtil.getTempFileDir(), "临时目录");
    }

    // ========== 下载设置 ==========

    @Override
    public WebSharedSettingsVO getSharedSettings() {
        // Reads the configuration directly on the calling thread, without runUi. Both the theme
        // index and the theme name are returned. The index comes from ThemeEnum.getMatch applied
        // to the stored name, so it is the ordinal of whichever enum constant that match returns.
        return new WebSharedSettingsVO()
                .setAutoCheckUpdate(configUtil.isAutoCheckUpdate())
                .setLanguageSelected(configUtil.getLanguageSelected())
                .setDownloadConcurrent(configUtil.getDownloadConcurrent())
                .setDownloadQuality(configUtil.getDownloadQuality())
                .setDownloadSpeedLimitSelected(configUtil.getDownloadSpeedLimitSelected())
                .setDownloadMaxLimitTask(configUtil.getDownloadMaxLimitTask())
                .setThemeIndex(ThemeEnum.getMatch(configUtil.getTheme()).ordinal())
                .setTheme(configUtil.getTheme())
                .setAudioOpen(configUtil.isAudioOpen())
                .setDefaultDownloadCover(configUtil.isDefaultDownloadCover())
                .setDefaultDownloadImg(configUtil.isDefaultDownloadImg())
                .setDefaultDownloadAudio(configUtil.isDefaultDownloadAudio())
                .setDefaultDownloadText(configUtil.isDefaultDownloadText())
                .setDefaultDownloadVideo(configUtil.isDefaultDownloadVideo())
                .setUseNewFileNameSanitize(configUtil.isUseNewFileNameSanitize())
                .setSaveFilePath(configUtil.getSaveFilePath())
                .setTempFileDir(configUtil.getTempFileDir())
                .setAudioFirst(configUtil.isAudioFirstDownload())
                .setAllDownloadOneDir(configUtil.isAllDownloadOneDir())
                .setBatchUseSingleExtractTitle(configUtil.isBatchUseSingleExtractTitle())
                .setExtractTypeSelect(configUtil.getExtractTypeSelect())
                .setBrowserExtractSuccessAutoClose(configUtil.isBrowserExtractSuccessAutoClose())
                .setBrowserExtractAutoPop(configUtil.isBrowserExtractAutoPop())
                .setTsMergeFailAutoFileMerge(configUtil.isTsMergeFailAutoFileMerge())
                .setFontSize(configUtil.getFontSize())
                .setVisitBackendUrlSelect(configUtil.getVisitBackendUrlSelect())
                .setTencentLocalExtract(configUtil.isTencentLocalExtract())
                .setMessageNotify(configUtil.isMessageNotify())
                .setFileNameFormat(configUtil.getFileNameFormat())
                .setFilePathFormat(configUtil.getFilePathFormat())
                .setOpenFileNameFormat(configUtil.isOpenFileNameFormat())
                .setOpenFilePathFormat(configUtil.isOpenFilePathFormat())
                .setAutoRetryExtract(configUtil.isAutoRetryExtract())
                .setPreferCodec(configUtil.getPreferCodec())
                .setMonitorStatusColorful(configUtil.isMonitorStatusColorful())
                .setM3u8UseNM3u8DL(configUtil.isM3u8UseNM3u8DL())
                .setAiyoutenPreferUseNm3u8Dl(configUtil.isAiyoutenPreferUseNm3u8Dl())
                .setYoutubePreferUseYtDlp(configUtil.isYoutubePreferUseYtDlp())
                .setXiaohongshuUseNewParser(configUtil.isXiaohongshuUseNewParser());
    }

    @Override
    public void updateSharedSettings(WebSharedSettingsVO settings) {
        if (settings == null) {
            return;
        }
        // A blank save or temp path in the request keeps the configured one. Both paths are
        // validated, and required to differ, before any setting is written. A rejected path
        // therefore leaves the whole configuration unchanged.
        String saveFilePath = StrUtil.blankToDefault(settings.getSaveFilePath(), configUtil.getSaveFilePath());
        String tempFileDir = StrUtil.blankToDefault(settings.getTempFileDir(), configUtil.getTempFileDir());
        checkPath(saveFilePath, "下载保存路径", false);
        checkPath(tempFileDir, "临时目录", true);
        // The comparison is plain string equality on the resolved values, so it only catches
        // identical spellings of the same path.
        if (saveFilePath.equals(tempFileDir)) {
            throw new IllegalArgumentException("保存路径与临时目录不能相同");
        }
        // From here on each field is applied only when the request supplies it; null leaves the
        // stored value as is. Index-style settings are clamped into fixed ranges, for example a
        // download quality of 9 becomes 7 and a concurrency of -2 becomes 0.
        if (settings.getAutoCheckUpdate() != null) {
            configUtil.setAutoCheckUpdate(settings.getAutoCheckUpdate());
        }
        if (settings.getLanguageSelected() != null) {
            configUtil.setLanguageSelected(clamp(settings.getLanguageSelected(), 0, 1));
        }
        if (settings.getDownloadConcurrent() != null) {
            configUtil.setDownloadConcurrent(clamp(settings.getDownloadConcurrent(), 0, 4));
        }
        if (settings.getDownloadQuality() != null) {
            configUtil.setDownloadQuality(clamp(settings.getDownloadQuality(), 0, 7));
        }
        if (settings.getDownloadSpeedLimitSelected() != null) {
            configUtil.setDownloadSpeedLimitSelected(clamp(settings.getDownloadSpeedLimitSelected(), 0, 5));
        }
        if (settings.getDownloadMaxLimitTask() != null) {
            // The task limit is stored as an exponent from 0 to 6, and the live limit is 1 <<
            // index. For example, index 3 gives 8 tasks, and the range gives 1 to 64. The running
            // limiter is updated on the EDT only when the index actually changes.
            int index = clamp(settings.getDownloadMaxLimitTask(), 0, 6);
            if (index != configUtil.getDownloadMaxLimitTask()) {
                int maxCount = 1 << index;
                runUi(() -> {
                    MainWindow mainWindow = MainWindow.getInstance();
                    if (mainWindow != null && mainWindow.getDownloadTaskConcurrentLimit() != null) {
                        mainWindow.getDownloadTaskConcurrentLimit().refreshMaxCount(maxCount);
                    }
                });
            }
            configUtil.setDownloadMaxLimitTask(index);
        }
        if (settings.getThemeIndex() != null) {
            // A theme index takes priority over a theme name. It is clamped to the valid ThemeEnum
            // range and converted to that constant's name, so an index of 99 selects the last
            // theme. The name field is used only when no index is given and the name is not blank.
            int themeIndex = clamp(settings.getThemeIndex(), 0, ThemeEnum.values().length - 1);
            configUtil.setTheme(ThemeEnum.values()[themeIndex].getName());
        } else if (StrUtil.isNotBlank(settings.getTheme())) {
            configUtil.setTheme(settings.getTheme());
        }
        if (settings.getAudioOpen() != null) {
            configUtil.setAudioOpen(settings.getAudioOpen());
        }
        if (settings.getDefaultDownloadCover() != null) {
            configUtil.setDefaultDownloadCover(settings.getDefaultDownloadCover());
        }
        if (settings.getDefaultDownloadVideo() != null) {
            configUtil.setDefaultDownloadVideo(settings.getDefaultDownloadVideo());
        }
        if (settings.getDefaultDownloadAudio() != null) {
            configUtil.setDefaultDownloadAudio(settings.getDefaultDownloadAudio());
        }
        if (settings.getDefaultDownloadImg() != null) {
            configUtil.setDefaultDownloadImg(settings.getDefaultDownloadImg());
        }
        if (settings.getDefaultDownloadText() != null) {
            configUtil.setDefaultDownloadText(settings.getDefaultDownloadText());
        }
        if (settings.getUseNewFileNameSanitize() != null) {
            configUtil.setUseNewFileNameSanitize(settings.getUseNewFileNameSanitize());
        }
        // The two paths are written unconditionally because they were already resolved and
        // validated above. When the request left them blank they keep their configured values.
        configUtil.setSaveFilePath(saveFilePath);
        configUtil.setTempFileDir(tempFileDir);
        if (settings.getAudioFirst() != null) {
            configUtil.setAudioFirstDownload(settings.getAudioFirst());
        }
        if (settings.getAllDownloadOneDir() != null) {
            configUtil.setAllDownloadOneDir(settings.getAllDownloadOneDir());
        }
        if (settings.getBatchUseSingleExtractTitle() != null) {
            configUtil.setBatchUseSingleExtractTitle(settings.getBatchUseSingleExtractTitle());
        }
        if (settings.getExtractTypeSelect() != null) {
            configUtil.setExtractTypeSelect(settings.getExtractTypeSelect());
        }
        if (settings.getBrowserExtractSuccessAutoClose() != null) {
            configUtil.setBrowserExtractSuccessAutoClose(settings.getBrowserExtractSuccessAutoClose());
        }
        if (settings.getBrowserExtractAutoPop() != null) {
            configUtil.setBrowserExtractAutoPop(settings.getBrowserExtractAutoPop());
        }
        if (settings.getTsMergeFailAutoFileMerge() != null) {
            configUtil.setTsMergeFailAutoFileMerge(settings.getTsMergeFailAutoFileMerge());
        }
        // Font size, backend URL selection, name and path formats and codec preference are copied
        // without range checks. Any non-null value, including an empty string for the format
        // fields, replaces the stored one.
        if (settings.getFontSize() != null) {
            configUtil.setFontSize(settings.getFontSize());
        }
        if (settings.getVisitBackendUrlSelect() != null) {
            configUtil.setVisitBackendUrlSelect(settings.getVisitBackendUrlSelect());
        }
        if (settings.getTencentLocalExtract() != null) {
            configUtil.setTencentLocalExtract(settings.getTencentLocalExtract());
        }
        if (settings.getMessageNotify() != null) {
            configUtil.setMessageNotify(settings.getMessageNotify());
        }
        if (settings.getFileNameFormat() != null) {
            configUtil.setFileNameFormat(settings.getFileNameFormat());
        }
        if (settings.getFilePathFormat() != null) {
            configUtil.setFilePathFormat(settings.getFilePathFormat());
        }
        if (settings.getOpenFileNameFormat() != null) {
            configUtil.setOpenFileNameFormat(settings.getOpenFileNameFormat());
        }
        if (settings.getOpenFilePathFormat() != null) {
            configUtil.setOpenFilePathFormat(settings.getOpenFilePathFormat());
        }
        if (settings.getAutoRetryExtract() != null) {
            configUtil.setAutoRetryExtract(settings.getAutoRetryExtract());
        }
        if (settings.getPreferCodec() != null) {
            configUtil.setPreferCodec(settings.getPreferCodec());
        }
        if (settings.getMonitorStatusColorful() != null) {
            configUtil.setMonitorStatusColorful(settings.getMonitorStatusColorful());
        }
        if (settings.getM3u8UseNM3u8DL() != null) {
            configUtil.setM3u8UseNM3u8DL(settings.getM3u8UseNM3u8DL());
        }
        if (settings.getAiyoutenPreferUseNm3u8Dl() != null) {
            configUtil.setAiyoutenPreferUseNm3u8Dl(settings.getAiyoutenPreferUseNm3u8Dl());
        }
        if (settings.getYoutubePreferUseYtDlp() != null) {
            configUtil.setYoutubePreferUseYtDlp(settings.getYoutubePreferUseYtDlp());
        }
        if (settings.getXiaohongshuUseNewParser() != null) {
            configUtil.setXiaohongshuUseNewParser(settings.getXiaohongshuUseNewParser());
        }
        // A single save runs after all fields are applied, so each call persists one batch of
        // changes.
        configUtil.save();
    }

    @Override
    public WebNotifySettingsVO getNotifySettings() {
        // Returns the stored notification keys, webhooks, secrets, per-media toggles and size
        // limit as they are held in the configuration.
        return new WebNotifySettingsVO()
                .setXizhiKey(configUtil.getXizhiKey())
                .setServerJiang(configUtil.getServerJiangKey())
                .setQiweiKey(configUtil.getQiweiKey())
                .setBarkKey(configUtil.getBarkKey())
                .setDingdingWebhook(configUtil.getDingdingWebhook())
                .setDingdingSecret(configUtil.getDingdingSecret())
                .setFeishuWebhook(configUtil.getFeishuWebhook())
                .setFeishuSecret(configUtil.getFeishuSecret())
                .setTelegramToken(configUtil.getTelegramToken())
                .setTelegramChatId(configUtil.getTelegramChatId())
                .setVideoNotify(configUtil.isVideoNotify())
                .setAudioNotify(configUtil.isAudioNotify())
                .setImageNotify(configUtil.isImageNotify())
                .setNotifyLimitSizeMB(configUtil.getNotifyLimitSizeMB())
                .setBatchExtractFinishNotify(configUtil.isBatchExtractFinishNotify())
                .setBatchTaskExtractFinishNotify(configUtil.isBatchTaskExtractFinishNotify());
    }

    @Override
    public void updateNotifySettings(WebNotifySettingsVO settings) {
        if (settings == null) {
            return;
        }
        // A negative size limit is rejected before any field is written; zero is accepted. As in
        // the shared settings, only non-null fields are applied. An empty string replaces a stored
        // key, while null leaves it.
        if (settings.getNotifyLimitSizeMB() != null && settings.getNotifyLimitSizeMB() < 0) {
            throw new IllegalArgumentException("大小限制必须为正整数");
        }
        if (settings.getXizhiKey() != null) {
            configUtil.setXizhiKey(settings.getXizhiKey());
        }
        if (settings.getServerJiang() != null) {
            configUtil.setServerJiang(settings.getServerJiang());
        }
        if (settings.getQiweiKey() != null) {
            configUtil.setQiweiKey(settings.getQiweiKey());
        }
        if (settings.getBarkKey() != null) {
            configUtil.setBarkKey(settings.getBarkKey());
        }
        if (settings.getDingdingWebhook() != null) {
            configUtil.setDingdingWebhook(settings.getDingdingWebhook());
        }
        if (settings.getDingdingSecret() != null) {
            configUtil.setDingdingSecret(settings.getDingdingSecret());
        }
        if (settings.getFeishuWebhook() != null) {
            configUtil.setFeishuWebhook(settings.getFeishuWebhook());
        }
        if (settings.getFeishuSecret() != null) {
            configUtil.setFeishuSecret(settings.getFeishuSecret());
        }
        if (settings.getTelegramToken() != null) {
            configUtil.setTelegramToken(settings.getTelegramToken());
        }
        if (settings.getTelegramChatId() != null) {
            configUtil.setTelegramChatId(settings.getTelegramChatId());
        }
        if (settings.getVideoNotify() != null) {
            configUtil.setVideoNotify(settings.getVideoNotify());
        }
        if (settings.getAudioNotify() != null) {
            configUtil.setAudioNotify(settings.getAudioNotify());
        }
        if (settings.getImageNotify() != null) {
            configUtil.setImageNotify(settings.getImageNotify());
        }
        if (settings.getNotifyLimitSizeMB() != null) {
            configUtil.setNotifyLimitSizeMB(settings.getNotifyLimitSizeMB());
        }
        if (settings.getBatchExtractFinishNotify() != null) {
            configUtil.setBatchExtractFinishNotify(settings.getBatchExtractFinishNotify());
        }
        if (settings.getBatchTaskExtractFinishNotify() != null) {
            configUtil.setBatchTaskExtractFinishNotify(settings.getBatchTaskExtractFinishNotify());
        }
        // The message helper is told to reload its channel information before the configuration is
        // saved, once all new keys have been set.
        MessageManageHelper.updateMessageInfo();
        configUtil.save();
    }

    @Override
    public boolean testNotify(String channel, WebNotifySettingsVO settings) {
        // With no settings in the request, the stored configuration is used. A test can therefore
        // check either unsaved values typed in the web page or the saved ones.
        if (settings == null) {
            settings = getNotifySettings();
        }
        MessageItem messageItem = new MessageItem()
                .setTitle("测试发送标题")
                .setContent("kedou测试发送内容")
                .setCreateTime(new Date())
                .setType(MessageTypeEnum.test);
        MessageSender sender;
        // A null or blank channel becomes an empty string and falls into the default branch, which
        // rejects it. Each known channel checks its required key or keys with requireKey before
        // the sender is built. The webhook-plus-secret and token-plus-chat-id channels need both
        // values.
        switch (StrUtil.blankToDefault(channel, "").trim()) {
            case "xizhi" -> {
                requireKey(settings.getXizhiKey(), "请填写息知 key");
                sender = new XizhiMessageSenderImpl(settings.getXizhiKey());
                messageItem.setTitle("息知测试发送标题").setContent("息知测试发送内容");
            }
            case "serverJiang" -> {
                requireKey(settings.getServerJiang(), "请填写 Server酱 key");
                sender = new ServerJiangMessageSenderImpl(settings.getServerJiang());
                // This channel alone also switches the message type to download, besides replacing
                // the title and content.
                messageItem.setTitle("server酱测试发送标题").setContent("server酱测试发送内容").setType(MessageTypeEnum.download);
            }
            case "qiwei" -> {
                requireKey(settings.getQiweiKey(), "请填写企业微信 webhook");
                sender = new QiweiMessageSenderImpl(settings.getQiweiKey());
            }
            case "bark" -> {
                requireKey(settings.getBarkKey(), "请填写 Bark key");
                sender = new BarkMessageSenderImpl(settings.getBarkKey());
            }
            case "dingtalk" -> {
                requireKey(settings.getDingdingWebhook(), "请填写钉钉 webhook");
                requireKey(settings.getDingdingSecret(), "请填写钉钉加签密钥");
                sender = new DingtalkMessageSenderImpl(settings.getDingdingWebhook(), settings.getDingdingSecret());
            }
            case "feishu" -> {
                requireKey(settings.getFeishuWebhook(), "请填写飞书 webhook");
                requireKey(settings.getFeishuSecret(), "请填写飞书加签密钥");
                sender = new FeishuMessageSenderImpl(settings.getFeishuWebhook(), settings.getFeishuSecret());
            }
            case "telegram" -> {
                requireKey(settings.getTelegramToken(), "请填写 Telegram token");
                requireKey(settings.getTelegramChatId(), "请填写 Telegram chatId");
                sender = new TelegramMessageSenderImpl(settings.getTelegramToken(), settings.getTelegramChatId());
            }
            default -> throw new IllegalArgumentException("未知通知渠道");
        }
        // The boolean returned by the sender is passed straight back to the web client as the test
        // result.
        return sender.send(messageItem);
    }

    // ========== Cookie ==========

    @Override
    public List<WebCookieItemVO> listCookies() {
        // Stored cookies are keyed by host in a LinkedHashMap, so extra hosts keep the order
        // listAll returned them in. Entries with a null entity or blank host are skipped. If two
        // entities share a host, the later one's content wins.
        Map<String, String> stored = new LinkedHashMap<>();
        List<HostCookieEntity> entities = hostCookieService.listAll();
        if (entities != null) {
            for (HostCookieEntity entity : entities) {
                if (entity == null || StrUtil.isBlank(entity.getHost())) {
                    continue;
                }
                stored.put(entity.getHost(), StrUtil.nullToEmpty(entity.getContent()));
            }
        }
        List<WebCookieItemVO> result = new ArrayList<>();
        // Every host in COOKIE_HOSTS is listed first, in array order, with empty content when
        // nothing is stored. Each matched key is then removed from the map. What remains are hosts
        // outside the fixed list, which are appended with the host string as their label.
        for (VideoHostEnum hostEnum : COOKIE_HOSTS) {
            result.add(new WebCookieItemVO()
                    .setHost(hostEnum.name())
                    .setLabel(hostEnum.getDesc())
                    .setContent(stored.getOrDefault(hostEnum.name(), "")));
            stored.remove(hostEnum.name());
        }
        for (Map.Entry<String, String> extra : stored.entrySet()) {
            result.add(new WebCookieItemVO()
                    .setHost(extra.getKey())
                    .setLabel(extra.getKey())
                    .setContent(extra.getValue()));
        }
        return result;
    }

    @Override
    public void saveCookie(String host, String content) {
        if (StrUtil.isBlank(host)) {
            throw new IllegalArgumentException("host required");
        }
        // The host is trimmed and null content is saved as an empty string. A blank host is
        // rejected before the service is called; deleteCookie applies the same check.
        hostCookieService.save(host.trim(), StrUtil.nullToEmpty(content));
    }

    @Override
    public void deleteCookie(String host) {
        if (StrUtil.isBlank(host)) {
            throw new IllegalArgumentException("host required");
        }
        hostCookieService.deleteCookieByHost(host.trim());
    }

    @Override
    public void clearAllCookies() {
        hostCookieService.clearAllCookie();
    }

    // ========== 监控 ==========

    @Override
    public WebMonitorSettingsVO getMonitorSettings() {
        // The callback URL comes from the configuration's own builder, and the running flag is
        // read from the live monitor service rather than the configuration. The returned settings
        // therefore show whether the server is actually up.
        String host = configUtil.getVideoListMonitorServerHost();
        int port = configUtil.getVideoListMonitorServerPort();
        String path = configUtil.getVideoListMonitorCallbackPath();
        return new WebMonitorSettingsVO()
                .setEnabled(configUtil.isVideoListMonitorServerEnabled())
                .setHost(host)
                .setPort(port)
                .setCallbackPath(path)
                .setCallbackUrl(configUtil.buildVideoListMonitorCallbackUrl())
                .setCallbackSecret(configUtil.getVideoListMonitorCallbackSecret())
                .setAuthHeader(configUtil.getVideoListMonitorAuthHeader())
                .setAutoDownload(configUtil.isVideoListMonitorAutoDownload())
                .setRunning(VideoListMonitorCallbackService.getInstance().isRunning())
                .setHelp(MONITOR_HELP);
    }

    @Override
    public void updateMonitorSettings(WebMonitorSettingsVO settings) {
        if (settings == null) {
            return;
        }
        // Host and callback path are trimmed and must be non-blank, and the port must be from 1 to
        // 65535. All three checks run before anything is written. A null enabled flag is stored as
        // false.
        String host = StrUtil.trim(settings.getHost());
        if (StrUtil.isBlank(host)) {
            throw new IllegalArgumentException("请填写监控服务 Host");
        }
        Integer port = settings.getPort();
        if (port == null || port < 1 || port > 65535) {
            throw new IllegalArgumentException("监控端口无效");
        }
        String path = StrUtil.trim(settings.getCallbackPath());
        if (StrUtil.isBlank(path)) {
            throw new IllegalArgumentException("请填写回调路径");
        }
        configUtil.setVideoListMonitorServerEnabled(Boolean.TRUE.equals(settings.getEnabled()));
        configUtil.setVideoListMonitorServerHost(host);
        configUtil.setVideoListMonitorServerPort(port);
        configUtil.setVideoListMonitorCallbackPath(path);
        // The callback secret is stored exactly as given, while the auth header is trimmed. For
        // both, null keeps the previous value.
        if (settings.getCallbackSecret() != null) {
            configUtil.setVideoListMonitorCallbackSecret(settings.getCallbackSecret());
        }
        if (settings.getAuthHeader() != null) {
            configUtil.setVideoListMonitorAuthHeader(StrUtil.trim(settings.getAuthHeader()));
        }
        if (settings.getAutoDownload() != null) {
            configUtil.setVideoListMonitorAutoDownload(settings.getAutoDownload());
        }
        // The configuration is saved before the monitor service is refreshed, so the refresh sees
        // the new host, port and path.
        configUtil.save();
        VideoListMonitorCallbackService.getInstance().refresh();
    }

    @Override
    public List<WebMonitorHistoryVO> listMonitorHistory() {
        List<WebMonitorHistoryVO> result = new ArrayList<>();
        // Null records are skipped. The two dates are formatted with formatDate, so a missing date
        // becomes an empty string. A null parse status becomes an empty string, otherwise its enum
        // constant name.
        for (VideoListCallbackRecord record : VideoListCallbackRecordStore.getInstance().listRecords()) {
            if (record == null) {
                continue;
            }
            result.add(new WebMonitorHistoryVO()
                    .setId(record.getId())
                    .setTaskId(record.getTaskId())
                    .setCallbackTime(record.getCallbackTime())
                    .setUpdate(record.getUpdate())
                    .setHost(record.getHost())
                    .setMonitorTitle(record.getMonitorTitle())
                    .setTitle(record.getTitle())
                    .setPlayUrl(record.getPlayUrl())
                    .setAuthor(record.getAuthor())
                    .setVideoCreateTime(formatDate(record.getVideoCreateTime()))
                    .setReceivedTime(formatDate(record.getReceivedTime()))
                    .setNewItem(record.getNewItem())
                    .setResultMessage(record.getResultMessage())
                    .setParseStatus(record.getParseStatus() == null ? "" : record.getParseStatus().name())
                    .setParseMessage(record.getParseMessage()));
        }
        return result;
    }

    @Override
    public void clearMonitorHistory() {
        VideoListCallbackRecordStore.getInstance().clear();
    }

    @Override
    public WebStatusVO getWebSettings() {
        return ObdavexWebService.getInstance().currentStatus();
    }

    @Override
    public void updateWebSettings(WebStatusVO settings) {
        if (settings == null) {
            return;
        }
        // Unlike the monitor port, this port is a primitive int read straight from the status
        // object. It is checked against the 1 to 65535 range before anything is stored.
        String host = StrUtil.trim(settings.getHost());
        if (StrUtil.isBlank(host)) {
            throw new IllegalArgumentException("请填写 Web 服务 Host");
        }
        int port = settings.getPort();
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Web 端口无效");
        }
        // Saves first and then schedules the refresh on a separate thread. The web server that is
        // serving this very request is not restarted while the call is still running.
        configUtil.setWebServerEnabled(settings.isEnabled());
        configUtil.setWebServerLanAccess(settings.isLanAccess());
        configUtil.setWebServerHost(host);
        configUtil.setWebServerPort(port);
        configUtil.save();
        scheduleWebRefresh();
    }

    @Override
    public void startWebServer() {
        // Start and stop both persist the enabled flag first. Start then schedules a refresh, and
        // stop schedules a stop, each through scheduleWebAction.
        configUtil.setWebServerEnabled(true);
        configUtil.save();
        scheduleWebRefresh();
    }

    @Override
    public void stopWebServer() {
        configUtil.setWebServerEnabled(false);
        configUtil.save();
        scheduleWebAction(() -> ObdavexWebService.getInstance().stop());
    }

    // ========== 账户 ==========

    @Override
    public WebAccountVO getAccount() {
        // When the configuration reports no login, the result is returned without a remote call. A
        // 403 from the user service clears the token and switches the desktop menu to its
        // logged-out state. Other failures, including exceptions, still report loggedIn true with
        // an explanatory message.
        if (!configUtil.isLogin()) {
            return new WebAccountVO().setLoggedIn(false);
        }
        try {
            Result<UserInfo> result = UserServiceClient.INSTANCE.getUserInfo();
            if (result.getCode() == 403) {
                configUtil.setLoginToken(null);
                markDesktopLogout();
                return new WebAccountVO().setLoggedIn(false).setMessage("登录信息已失效，请重新登录");
            }
            if (!result.isSuccess() || result.getData() == null) {
                return new WebAccountVO()
                        .setLoggedIn(true)
                        .setMessage(StrUtil.blankToDefault(result.getMessage(), "登录信息获取失败，请重试"));
            }
            UserInfo userInfo = result.getData();
            return new WebAccountVO()
                    .setLoggedIn(true)
                    .setUsername(userInfo.getUsername())
                    .setUserLevel(userInfo.getUserLevel())
                    .setVipExpireTime(userInfo.getVipExpireTime())
                    .setTodayScore(userInfo.getTodayScore())
                    .setShareScore(userInfo.getShareScore());
        } catch (Exception e) {
            return new WebAccountVO().setLoggedIn(true).setMessage(StrUtil.blankToDefault(e.getMessage(), "获取用户信息失败"));
        }
    }

    @Override
    public void loginAccount(String username, String password) throws Exception {
        if (StrUtil.isBlank(username) || StrUtil.isBlank(password)) {
            throw new IllegalArgumentException("用户名和密码不能为空");
        }
        // On success the token is stored, the username and password are recorded as a JSON object
        // through setUserInfo, and the desktop menu is switched to its logged-in state later on
        // the EDT. Any failure, including a null result, becomes an IllegalArgumentException
        // carrying the service message or a default one.
        Result<AuthenticationResponse> loginResult = UserServiceClient.INSTANCE.login(username, password);
        if (loginResult != null && loginResult.isSuccess() && loginResult.getData() != null) {
            configUtil.setLoginToken(loginResult.getData().getToken());
            JSONObject saved = new JSONObject();
            saved.set("username", username);
            saved.set("password", password);
            configUtil.setUserInfo(saved.toString());
            SwingUtilities.invokeLater(() -> {
                try {
                    TopMenuBar.getInstance().markLoginToLogout();
                } catch (Exception ignored) {
                }
            });
            return;
        }
        String message = loginResult == null ? null : loginResult.getMessage();
        if (message != null && message.contains("绑定数量已达上限")) {
            throw new IllegalArgumentException(message);
        }
        throw new IllegalArgumentException(StrUtil.blankToDefault(message, "用户名或密码错误"));
    }

    @Override
    public void logoutAccount() throws Exception {
        // The remote logout runs first, so if it throws, the local token is not cleared and the
        // menu is not changed.
        UserServiceClient.INSTANCE.logout();
        configUtil.setLoginToken(null);
        markDesktopLogout();
    }

    @Override
    public void sendAccountVerCode(String username) throws Exception {
        if (StrUtil.isBlank(username)) {
            throw new IllegalArgumentException("请填写用户名");
        }
        // Only the username is checked and trimmed. The second argument is a fixed purpose label
        // passed to the verification-code request.
        UserServiceClient.INSTANCE.sendVerCode(username.trim(), "修改密码");
    }

    @Override
    public void changeAccountPassword(String username, String newPassword, String verCode) throws Exception {
        if (StrUtil.isBlank(username) || StrUtil.isBlank(newPassword)) {
            throw new IllegalArgumentException("用户名和新密码不能为空");
        }
        if (StrUtil.isBlank(verCode)) {
            throw new IllegalArgumentException("请填写验证码");
        }
        // Username and code are trimmed but the new password is sent exactly as typed. On success
        // the cached login, the stored token and the desktop menu state are all reset, so the user
        // has to sign in again with the new password.
        FindPasswordRequest request = new FindPasswordRequest()
                .setUsername(username.trim())
                .setNewPassword(newPassword)
                .setVerCode(verCode.trim());
        Result<AuthenticationResponse> result = UserServiceClient.INSTANCE.findBackPassword(request);
        if (result != null && result.isSuccess()) {
            UserServiceClient.INSTANCE.clearLoginCache();
            configUtil.setLoginToken(null);
            markDesktopLogout();
            return;
        }
        throw new IllegalArgumentException(result == null ? "修改密码失败" : StrUtil.blankToDefault(result.getMessage(), "修改密码失败"));
    }

    private void markDesktopLogout() {
        // Queued with invokeLater, so the web thread does not wait for the menu update. Any
        // exception from the menu bar is swallowed and never reaches the web caller.
        SwingUtilities.invokeLater(() -> {
            try {
                TopMenuBar.getInstance().markLogoutToLogin();
            } catch (Exception ignored) {
            }
        });
    }

    // ========== 用户页解析 ==========

    @Override
    public WebUserPageSessionVO startUserPageExtract(WebUserPageExtractRequestVO request) {
        // Every user-page method below passes its arguments straight to the
        // WebUserPageExtractService singleton. Sessions, history and the embedded browser all live
        // in that one shared service.
        return WebUserPageExtractService.getInstance().start(request);
    }

    @Override
    public WebUserPageSessionVO currentUserPageSession() {
        return WebUserPageExtractService.getInstance().currentSession();
    }

    @Override
    public WebUserPageSessionVO getUserPageSession(String id) {
        return WebUserPageExtractService.getInstance().getSession(id);
    }

    @Override
    public void loadMoreUserPage(String id) {
        WebUserPageExtractService.getInstance().loadMore(id);
    }

    @Override
    public void stopUserPageLoadMore(String id) {
        WebUserPageExtractService.getInstance().stopLoadMore(id);
    }

    @Override
    public void resetUserPageExtract(String id) {
        WebUserPageExtractService.getInstance().reset(id);
    }

    @Override
    public List<WebParseJobVO> downloadUserPageItems(String id, WebUserPageDownloadRequestVO request) {
        return WebUserPageExtractService.getInstance().download(id, request);
    }

    @Override
    public List<WebUserPageHistoryVO> listUserPageHistory() {
        return WebUserPageExtractService.getInstance().listHistory();
    }

    @Override
    public void updateUserPageHistoryRemark(String url, String remark) {
        WebUserPageExtractService.getInstance().updateRemark(url, remark);
    }

    @Override
    public void deleteUserPageHistory(String url) {
        WebUserPageExtractService.getInstance().deleteHistory(url);
    }

    @Override
    public void clearUserPageHistory() {
        WebUserPageExtractService.getInstance().clearHistory();
    }

    @Override
    public void openUserPageBrowser(String id) {
        WebUserPageExtractService.getInstance().openBrowser(id);
    }

    @Override
    public void closeUserPageBrowser(String id) {
        WebUserPageExtractService.getInstance().closeBrowser(id);
    }

    @Override
    public void collapseUserPageBrowser(String id, boolean collapsed) {
        WebUserPageExtractService.getInstance().collapseBrowser(id, collapsed);
    }

    @Override
    public void autoUserPageBrowser(String id, boolean auto) {
        WebUserPageExtractService.getInstance().autoBrowser(id, auto);
    }

    @Override
    public void refreshUserPageBrowser(String id) {
        WebUserPageExtractService.getInstance().refreshBrowser(id);
    }

    @Override
    public byte[] snapshotUserPageBrowser(String id) {
        return WebUserPageExtractService.getInstance().browserSnapshot(id);
    }

    @Override
    public void inputUserPageBrowser(String id, WebUserPageBrowserInputVO input) {
        WebUserPageExtractService.getInstance().browserInput(id, input);
    }

    /**
     * Refreshes use the same deferred path as stop.
     */
    private void scheduleWebRefresh() {
        scheduleWebAction(() -> ObdavexWebService.getInstance().refresh());
    }

    private void scheduleWebAction(Runnable action) {
        // Runs the action on its own daemon thread after a 300 ms pause, so the caller returns at
        // once and the thread does not keep the JVM alive. An interrupt during the pause drops the
        // action and restores the interrupt flag. Exceptions from the action are logged, not
        // rethrown.
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            try {
                action.run();
            } catch (Exception e) {
                log.warn("web server lifecycle action fail", e);
            }
        }, "obdavex-web-refresh");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A blank path or one that does not exist on disk is rejected first. The temp directory is
     * then checked with isTempValidPath and the save path with isValidPath. Each message is
     * prefixed with the field name passed in.
     */
    private void checkPath(String path, String name, boolean temp) {
        if (StrUtil.isBlank(path)) {
            throw new IllegalArgumentException(name + "不能为空");
        }
        File destFile = new File(path);
        if (!destFile.exists()) {
            throw new IllegalArgumentException(name + "不存在");
        }
        if (temp) {
            if (!MyPathUtil.isTempValidPath(path)) {
                throw new IllegalArgumentException(name + "包含非法字符");
            }
        } else if (!MyPathUtil.isValidPath(path)) {
            throw new IllegalArgumentException(name + "包含非法字符");
        }
    }

    private static void requireKey(String value, String message) {
        if (StrUtil.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Pins value into [min, max]. For example, clamp(5, 0, 4) is 4, clamp(-1, 0, 4) is 0 and
     * clamp(2, 0, 4) stays 2.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String formatDate(Date date) {
        // Null becomes an empty string; otherwise Hutool's formatDateTime renders the date in the
        // yyyy-MM-dd HH:mm:ss pattern, for example 2000-01-02 03:04:05.
        return date == null ? "" : DateUtil.formatDateTime(date);
    }

    // ===== 内部支持 =====

    private static final String MONITOR_HELP =
            "在 eagle-ege 监控任务的 callbackConfig.url 中填入上方回调地址。"
            + "可选配置 headers 中的 X-Callback-Secret 与 Authorization 用于鉴权。"
            + "收到 update=true 的回调且开启自动下载时，将筛选 result.videoListItemList 中 newData=true 的条目并加入下载队列。";

    /**
     * Sets which hosts listCookies always returns and in what order. The host key is matched
     * against stored cookies by each constant's name().
     */
    private static final VideoHostEnum[] COOKIE_HOSTS = {
            VideoHostEnum.douyin,
            VideoHostEnum.weibo,
            VideoHostEnum.kuaishou,
            VideoHostEnum.bilibili,
            VideoHostEnum.youtube,
            VideoHostEnum.instagram,
            VideoHostEnum.tiktok,
            VideoHostEnum.twitter,
            VideoHostEnum.bbcnews,
            VideoHostEnum.xinpianchang,
            VideoHostEnum.weixinpub,
            VideoHostEnum.haokan,
            VideoHostEnum.xiaohongshu,
            VideoHostEnum.youku,
            VideoHostEnum.jimeng,
            VideoHostEnum.doubao,
            VideoHostEnum.yuanbao
    };

    /**
     * A linear scan that returns the first row whose item id equals the given id, or null. The row
     * index it captures is only reliable inside the same runUi task, so every caller uses it
     * before leaving the EDT.
     */
    private ItemHit findById(Integer id) {
        if (id == null) {
            return null;
        }
        DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            Object value = model.getValueAt(i, DownloaderItem.SELF_INDEX);
            if (value instanceof DownloaderItem item && id.equals(item.getId())) {
                return new ItemHit(item, i);
            }
        }
        return null;
    }

    private WebDownloadItemVO toVo(DownloaderItem item, int rowIndex) {
        // The media type defaults to video when nothing is selected or the quality is null.
        // Otherwise a quality declared before QDEFAULT is video, MP3 is audio, IMG is image and
        // anything else is other. The quality label prefers the display quality, then the enum's
        // description.
        VideoInfo videoInfo = item.getVideoInfo();
        VideoInfoItem selected = videoInfo == null ? null : videoInfo.getSelectedVideoInfoItem();

        String quality = "";
        String mediaType = "video";
        String downloadUrl = "";
        if (selected != null) {
            quality = StrUtil.blankToDefault(selected.getDisplayQuality(),
                    selected.getVideoQualityEnum() == null ? "" : selected.getVideoQualityEnum().getDescription());
            downloadUrl = StrUtil.blankToDefault(selected.getBaseUrl(), "");
            VideoQualityEnum qualityEnum = selected.getVideoQualityEnum();
            if (qualityEnum != null) {
                if (qualityEnum.ordinal() < VideoQualityEnum.QDEFAULT.ordinal()) {
                    mediaType = "video";
                } else if (qualityEnum == VideoQualityEnum.MP3) {
                    mediaType = "audio";
                } else if (qualityEnum == VideoQualityEnum.IMG) {
                    mediaType = "image";
                } else {
                    mediaType = "other";
                }
            }
        }

        File file = item.getFile();
        // Every optional field is turned into an empty string rather than null. This covers a
        // missing VideoInfo, a missing status, creation time or file, and any blank text field.
        return new WebDownloadItemVO()
                .setId(item.getId())
                .setRowIndex(rowIndex)
                .setTitle(item.getTitle())
                .setAuthor(videoInfo == null ? "" : StrUtil.blankToDefault(videoInfo.getAuthor(), ""))
                .setStatus(item.getDownloadStatusEnum() == null ? "" : item.getDownloadStatusEnum().getDesc())
                .setStatusCode(item.getDownloadStatusEnum() == null ? "" : item.getDownloadStatusEnum().name())
                .setQuality(quality)
                .setMediaType(mediaType)
                .setSize(StrUtil.blankToDefault(item.getSize(), ""))
                .setProgress(StrUtil.blankToDefault(item.getDownloadProcess(), ""))
                .setCreateTime(item.getCreateTime() == null ? "" : DateUtil.formatDateTime(item.getCreateTime()))
                .setUrl(videoInfo == null ? "" : StrUtil.blankToDefault(videoInfo.getUrl(), ""))
                .setDownloadUrl(downloadUrl)
                .setFilePath(file == null ? "" : file.getAbsolutePath())
                .setHost(videoInfo == null ? "" : StrUtil.blankToDefault(videoInfo.getVideoHostEnum(), ""))
                .setVid(videoInfo == null ? "" : StrUtil.blankToDefault(videoInfo.getVid(), ""))
                .setErrorMessage(StrUtil.blankToDefault(item.getErrorMessage(), ""));
    }

    private boolean isActive(DownloaderItem item) {
        // Lists the in-progress states: downloading, merging, server preparation and RETRY. A null
        // status counts as inactive, so pauseAll skips such items and clearAllExceptDownloading
        // removes them.
        DownloadStatusEnum status = item.getDownloadStatusEnum();
        if (status == null) {
            return false;
        }
        return status == DownloadStatusEnum.DOWNLOADING
                || status == DownloadStatusEnum.VIDEO_DOWNLOADING
                || status == DownloadStatusEnum.AUDIO_DOWNLOADING
                || status == DownloadStatusEnum.AV_MERGE
                || status == DownloadStatusEnum.VIDEO_MERGE
                || status == DownloadStatusEnum.AUDIO_MERGE
                || status == DownloadStatusEnum.SERVER_PREPARE
                || status == DownloadStatusEnum.RETRY;
    }

    private void openDir(String path, String name) {
        if (StrUtil.isBlank(path)) {
            throw new IllegalArgumentException(name + "为空");
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new IllegalArgumentException(name + "不存在");
        }
        try {
            // When the path points to a file instead of a directory, its parent folder is opened.
            // An IOException from the desktop opener is turned into an IllegalArgumentException
            // for the web client.
            Desktop.getDesktop().open(file.isDirectory() ? file : file.getParentFile());
        } catch (IOException e) {
            throw new IllegalArgumentException("打开目录失败: " + e.getMessage());
        }
    }

    /**
     * Pairs a table item with the row index where findById found it. Cancel and delete use that
     * index to act on the row directly.
     */
    private record ItemHit(DownloaderItem item, int rowIndex) {
    }

    // EDT 同步工具
    private void runUi(Runnable action) {
        // Adapts a Runnable to the Callable form by returning null, so both variants share the
        // same thread handling and error wrapping.
        runUi(() -> {
            action.run();
            return null;
        });
    }

    private <T> T runUi(Callable<T> action) {
        // When already on the EDT the action is called directly, because
        // SwingUtilities.invokeAndWait throws an Error if called from the event dispatch thread.
        // Any checked or runtime exception is wrapped in a RuntimeException.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return action.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The one-element arrays carry the result and any exception out of the lambda, because
        // locals captured by a lambda must be effectively final. The action's own exception is
        // stored and rethrown wrapped after invokeAndWait returns. Interruption or invocation
        // failures of invokeAndWait itself are wrapped separately.
        Object[] holder = new Object[1];
        Exception[] error = new Exception[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    holder[0] = action.call();
                } catch (Exception e) {
                    error[0] = e;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
        // The unchecked cast is sound only because holder[0] was set from this same Callable<T>;
        // when the action returns null, null is returned.
        @SuppressWarnings("unchecked")
        T result = (T) holder[0];
        return result;
    }
}
