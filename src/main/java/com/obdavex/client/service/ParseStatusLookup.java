/*
 * Builds a one-time snapshot that maps trimmed video URLs and vids to the status text of download
 * tasks, then answers lookups from it without reading the task store again; changes made after
 * load are not seen.
 */
package com.obdavex.client.service;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.common.model.VideoInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析历史的下载状态：一次取下载任务的当前状态，按链接或 vid 对应到历史记录。
 */
public class ParseStatusLookup {

    private ParseStatusLookup() {
    }

    public static Snapshot load() {
        Snapshot snapshot = new Snapshot();
        // 后加入的任务覆盖先加入的，同一链接取最新任务的状态
        for (DownloaderItem item : DownloaderItemService.getINSTANCE().listAll()) {
            VideoInfo videoInfo = item.getVideoInfo();
            // Tasks without video info or status are skipped, so they never hide an earlier task's
            // entry.
            if (videoInfo == null || item.getDownloadStatusEnum() == null) {
                continue;
            }
            String status = item.getDownloadStatusEnum().getDesc();
            if (StrUtil.isNotBlank(videoInfo.getUrl())) {
                snapshot.byUrl.put(videoInfo.getUrl().trim(), status);
            }
            if (StrUtil.isNotBlank(videoInfo.getVid())) {
                snapshot.byVid.put(videoInfo.getVid().trim(), status);
            }
        }
        return snapshot;
    }

    public static class Snapshot {
        private final Map<String, String> byUrl = new HashMap<>();
        private final Map<String, String> byVid = new HashMap<>();

        /**
         * 先按链接、再按 vid 找下载任务的状态，都找不到时返回 fallback。
         */
        public String downloadStatus(String videoUrl, String vid, String fallback) {
            // Keys are trimmed on both sides, so " abc " and "abc" find the same entry; the vid is
            // tried only when the URL lookup finds nothing.
            String status = StrUtil.isBlank(videoUrl) ? null : byUrl.get(videoUrl.trim());
            if (status == null && StrUtil.isNotBlank(vid)) {
                status = byVid.get(vid.trim());
            }
            return status == null ? fallback : status;
        }
    }
}
