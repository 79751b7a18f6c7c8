/*
 * Carries out row actions on download items: pause, cancel, retry from the existing data, and
 * re-extract the source URL. Each action first takes the item out of the
 * DownloadTaskConcurrentLimit queue, acts through DownloadHelper, and refreshes the item's table
 * row. retryExtract does the extraction in the background, then on the event thread either swaps
 * in the new VideoInfo and resubmits the item or marks it failed.
 */
package com.obdavex.kedo.gui.form;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.kedo.utils.BackGroundUtil;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * 下载列表的行操作：暂停、取消、重新下载、重新解析。在界面线程里调用（主界面的右键菜单与网页版都走这里）。
 */
@Slf4j
public class DownloadWindowsService {

    private final DownloadTaskConcurrentLimit limit;

    public DownloadWindowsService(DownloadTaskConcurrentLimit limit) {
        this.limit = limit;
    }

    public void tempStopDownload(DownloaderItem item) {
        // Taken out of the queue first so a waiting item is not started later by the limiter;
        // pause then handles an item that is already running.
        limit.remove(item);
        DownloadHelper.pause(item);
        MainWindowTable.getINSTANCE().refreshRow(item);
    }

    public void cancelDownload(DownloaderItem item) {
        limit.remove(item);
        DownloadHelper.cancel(item);
        MainWindowTable.getINSTANCE().refreshRow(item);
    }

    /**
     * 重新下载（失败、取消、暂停的任务从已下载的部分继续）；正在下载的任务不受影响
     */
    public void doRetry(DownloaderItem item, Component parent) {
        // An item with no chosen entry has nothing to fetch, so only a message is shown.
        if (item.getVideoInfo() == null || item.getVideoInfo().getSelectedVideoInfoItem() == null) {
            JOptionPane.showMessageDialog(parent, item.getTitle() + "：没有可下载的条目");
            return;
        }
        // submit ignores items already queued or running; otherwise it clears the error, sets NONE
        // and queues the item.
        limit.submit(item);
        MainWindowTable.getINSTANCE().refreshRow(item);
    }

    /**
     * 重新解析原链接（下载地址可能已失效），换上新的下载地址后重新下载；解析失败时任务为失败状态并记下原因
     */
    public void retryExtract(DownloaderItem item, Component parent) {
        VideoInfo old = item.getVideoInfo();
        if (old == null || StrUtil.isBlank(old.getUrl())) {
            JOptionPane.showMessageDialog(parent, item.getTitle() + "：没有原链接，无法重新解析");
            return;
        }
        // Stops any current or queued download before the old address is replaced.
        limit.remove(item);
        DownloadHelper.pause(item);
        // RETRY is set directly and shown in the row while the background extraction runs.
        item.setDownloadStatusEnum(DownloadStatusEnum.RETRY);
        MainWindowTable.getINSTANCE().refreshRow(item);
        BackGroundUtil.doBackground(() -> {
            try {
                // The old title and author are passed so the new extraction keeps the names the
                // item already had.
                UrlParseParam param = new UrlParseParam().setUrl(old.getUrl()).setNewTitle(old.getTitle()).setAuthor(old.getAuthor());
                VideoInfo videoInfo = DownloadService.getInstance().extractVideo(param);
                // Keeps the item's previous download settings instead of new defaults.
                videoInfo.setDownloadConfig(old.getDownloadConfig());
                // Quality is chosen by the configured default, without asking the user.
                videoInfo.setSelectedVideoInfoItem(MainWindow.pickQuality(videoInfo));
                SwingUtilities.invokeLater(() -> {
                    // Swapped on the event thread so the table never sees a half-updated item.
                    item.setVideoInfo(videoInfo);
                    DownloaderItemService.getINSTANCE().update(item);
                    limit.submit(item);
                    MainWindowTable.getINSTANCE().refreshRow(item);
                });
            } catch (Exception e) {
                log.warn("retry extract fail: {}", old.getUrl(), e);
                SwingUtilities.invokeLater(() -> {
                    // This failure is set directly and does not go through the limiter's listener,
                    // so it does not trigger another automatic re-extraction.
                    item.setDownloadStatusEnum(DownloadStatusEnum.FAIL);
                    item.setErrorMessage(StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
                    DownloaderItemService.getINSTANCE().update(item);
                    MainWindowTable.getINSTANCE().refreshRow(item);
                });
            }
        });
    }
}
