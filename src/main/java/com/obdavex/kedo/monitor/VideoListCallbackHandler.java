/*
 * Processes video-list monitor callbacks posted to the embedded HTTP server. handle validates the
 * request in a fixed order (method, shared secret and Authorization header, non-empty body, JSON,
 * videoList business type, duplicate key) and answers each rejection with a JSON error. An
 * accepted callback is acknowledged with 200 before any work is done, and processing then
 * continues on a single background thread. That thread stores callback records and, when the
 * payload reports an update and auto download is enabled, queues one parse job per playable item,
 * moving each matching record through PARSING to SUCCESS or FAILED.
 */
package com.obdavex.kedo.monitor;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.model.VideoListCallbackPayload;
import com.obdavex.common.model.VideoListCallbackPayloadHelper;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.common.model.VideoListMonitorUrlParseParam;
import com.obdavex.kedo.gui.form.MainWindow;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析程序推送的合集监控回调。
 */
public class VideoListCallbackHandler {

    private static final Logger log = LoggerFactory.getLogger(VideoListCallbackHandler.class);

    /**
     * When the seen-key set grows past this size it is emptied completely rather than pruned.
     */
    private static final int MAX_DEDUPE_SIZE = 10000;
    /**
     * A single daemon thread, so callbacks are processed one at a time in the order they were
     * accepted and do not keep the JVM alive.
     */
    private static final ExecutorService CALLBACK_PROCESSOR = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("video-list-callback-process", true));

    /**
     * Holds "taskId|callbackTime" keys of callbacks already accepted by this handler instance.
     */
    private final Set<String> processedKeys = ConcurrentHashMap.newKeySet();

    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            VideoListCallbackHttpServer.writeJson(exchange, 405, "{\"ok\":false,\"message\":\"method not allowed\"}");
            return;
        }

        // Read once per request and passed to the worker, so processing uses the settings seen
        // when the callback was accepted.
        ConfigUtil config = ConfigUtil.getInstance();
        if (!verifyAuth(exchange.getRequestHeaders(), config)) {
            VideoListCallbackHttpServer.writeJson(exchange, 401, "{\"ok\":false,\"message\":\"unauthorized\"}");
            return;
        }

        String body = VideoListCallbackHttpServer.readBody(exchange.getRequestBody());
        if (StrUtil.isBlank(body)) {
            VideoListCallbackHttpServer.writeJson(exchange, 400, "{\"ok\":false,\"message\":\"empty body\"}");
            return;
        }

        VideoListCallbackPayload payload;
        try {
            payload = JSONUtil.toBean(body, VideoListCallbackPayload.class);
        } catch (Exception ex) {
            log.warn("invalid callback json: {}", ex.getMessage());
            VideoListCallbackHttpServer.writeJson(exchange, 400, "{\"ok\":false,\"message\":\"invalid json\"}");
            return;
        }

        if (payload.getUrlParseParam() == null
                || !"videoList".equals(payload.getUrlParseParam().getBusinessType())) {
            VideoListCallbackHttpServer.writeJson(exchange, 400, "{\"ok\":false,\"message\":\"not a videoList callback\"}");
            return;
        }

        // A null taskId or callbackTime is rendered as "null", e.g. "null|1000", so such callbacks
        // still dedupe against each other.
        String dedupeKey = payload.getTaskId() + "|" + payload.getCallbackTime();
        if (!processedKeys.add(dedupeKey)) {
            VideoListCallbackHttpServer.writeJson(exchange, 200, "{\"ok\":true,\"message\":\"duplicate ignored\"}");
            return;
        }
        // Runs after the add, so the key that pushes the size to 10001 is itself cleared, and a
        // repeat of it is accepted again.
        trimDedupeStore();

        // The sender gets its acknowledgement before parsing or downloading starts; later failures
        // are only logged and stored in records.
        VideoListCallbackHttpServer.writeJson(exchange, 200, "{\"ok\":true,\"message\":\"accepted\"}");

        CALLBACK_PROCESSOR.execute(() -> processCallback(payload, config));
    }

    private void processCallback(VideoListCallbackPayload payload, ConfigUtil config) {
        // Download items and the full list are taken from the payload by the helper; only the
        // download items feed scheduleAutoDownload.
        List<VideoListItem> downloadItems = VideoListCallbackPayloadHelper.getItemsForDownload(payload);
        List<VideoListItem> fullList = VideoListCallbackPayloadHelper.getFullVideoList(payload);

        log.info("video list callback: taskId={} update={} host={} newItems={} fullList={} msg={}",
                payload.getTaskId(),
                payload.getUpdate(),
                payload.getHost(),
                downloadItems.size(),
                fullList.size(),
                VideoListCallbackPayloadHelper.resolveResultMessage(payload));

        // Records are stored for every accepted callback, whether or not it reports an update.
        List<VideoListCallbackRecord> records = VideoListCallbackRecordStore.getInstance().addFromPayload(payload);

        if (Boolean.TRUE.equals(payload.getUpdate())) {
            if (config.isVideoListMonitorAutoDownload()) {
                scheduleAutoDownload(payload, records, downloadItems);
            } else {
                // With auto download off, records still in RECEIVED keep that status and get
                // "autoDownloadOff" as their message.
                for (VideoListCallbackRecord record : records) {
                    if (record.getParseStatus() == VideoListCallbackParseStatus.RECEIVED) {
                        VideoListCallbackRecordStore.getInstance()
                                .updateStatus(record.getId(), VideoListCallbackParseStatus.RECEIVED, "autoDownloadOff");
                    }
                }
            }
        }
    }

    /**
     * Each check applies only when its configured value is non-blank; with both blank every
     * request passes. A missing header reads as "", which never equals a non-blank setting.
     */
    private boolean verifyAuth(Headers headers, ConfigUtil config) {
        String secret = config.getVideoListMonitorCallbackSecret();
        if (StrUtil.isNotBlank(secret)) {
            String received = firstHeader(headers, "X-Callback-Secret");
            if (!secret.equals(received)) {
                return false;
            }
        }

        String authHeader = config.getVideoListMonitorAuthHeader();
        if (StrUtil.isNotBlank(authHeader)) {
            String received = firstHeader(headers, "Authorization");
            if (!authHeader.equals(received)) {
                return false;
            }
        }

        return true;
    }

    private void scheduleAutoDownload(VideoListCallbackPayload payload,
                                      List<VideoListCallbackRecord> records,
                                      List<VideoListItem> downloadItems) {
        // update=true with no download items only logs a warning; the stored records keep their
        // status.
        if (CollUtil.isEmpty(downloadItems)) {
            log.warn("callback update=true but no items to download, taskId={}", payload.getTaskId());
            return;
        }

        int queued = 0;
        int recordIndex = 0;
        // Record items are expected to line up with records by index, which findMatchingRecord
        // tries first.
        List<VideoListItem> recordItems = VideoListCallbackPayloadHelper.getItemsForRecord(payload);
        for (VideoListItem item : downloadItems) {
            // Items without a play URL are skipped before recordIndex advances, so index pairing
            // counts playable items only.
            if (item == null || StrUtil.isBlank(item.getPlayUrl())) {
                continue;
            }

            VideoListCallbackRecord record = findMatchingRecord(records, recordItems, recordIndex, item);
            // If no record matches by play URL, the record at the current index is used as a
            // positional fallback.
            if (record == null && recordIndex < records.size()) {
                record = records.get(recordIndex);
            }
            recordIndex++;

            if (record != null) {
                // Marked PARSING before the job is queued, so the status changes even while the
                // job is still waiting in the executor.
                VideoListCallbackRecordStore.getInstance()
                        .updateStatus(record.getId(), VideoListCallbackParseStatus.PARSING, null);
            }

            UrlParseParam urlParseParam = buildUrlParseParam(payload, item);
            // Copied into effectively final locals because the submitted lambda captures them.
            String recordId = record != null ? record.getId() : null;
            String playUrl = item.getPlayUrl();

            queued++;
            // SUCCESS only means parseUrl returned without throwing; an exception stores its
            // message with FAILED.
            GlobalExecutor.getWaitExecutor().submit(() -> {
                try {
                    MainWindow.getInstance().parseUrl(urlParseParam);
                    if (recordId != null) {
                        VideoListCallbackRecordStore.getInstance().updateStatus(
                                recordId, VideoListCallbackParseStatus.SUCCESS, null);
                    }
                    log.info("monitor callback auto download started: {}", playUrl);
                } catch (Exception ex) {
                    if (recordId != null) {
                        VideoListCallbackRecordStore.getInstance().updateStatus(
                                recordId, VideoListCallbackParseStatus.FAILED, ex.getMessage());
                    }
                    log.error("monitor callback auto download failed: {}", playUrl, ex);
                }
            });
        }

        if (queued == 0) {
            log.warn("callback update=true but no playable url, taskId={}", payload.getTaskId());
        } else {
            log.info("monitor callback queued {} download(s), taskId={}", queued, payload.getTaskId());
        }
    }

    /**
     * Tries the record at the same index when its record item has the same play URL, then the
     * first record whose play URL equals the item's; null if neither matches.
     */
    private VideoListCallbackRecord findMatchingRecord(List<VideoListCallbackRecord> records,
                                                       List<VideoListItem> recordItems,
                                                       int index,
                                                       VideoListItem item) {
        if (index < records.size() && index < recordItems.size()) {
            VideoListItem recordItem = recordItems.get(index);
            if (recordItem != null && StrUtil.equals(recordItem.getPlayUrl(), item.getPlayUrl())) {
                return records.get(index);
            }
        }
        for (int i = 0; i < records.size(); i++) {
            if (StrUtil.equals(records.get(i).getPlayUrl(), item.getPlayUrl())) {
                return records.get(i);
            }
        }
        return null;
    }

    /**
     * Prefixes the group name, e.g. group "Trip" and title "Ep1" give "Trip_Ep1"; a blank title
     * gives "Trip", and a blank group keeps the item title unchanged.
     */
    private UrlParseParam buildUrlParseParam(VideoListCallbackPayload payload, VideoListItem item) {
        VideoListMonitorUrlParseParam monitorParam = payload.getUrlParseParam();
        String groupName = monitorParam != null ? monitorParam.getNewTitle() : null;
        String title = item.getTitle();
        if (StrUtil.isNotBlank(groupName) && StrUtil.isNotBlank(title)) {
            title = groupName + "_" + title;
        } else if (StrUtil.isBlank(title) && StrUtil.isNotBlank(groupName)) {
            title = groupName;
        }

        UrlParseParam urlParseParam = new UrlParseParam()
                .setUrl(item.getPlayUrl())
                .setNewTitle(title)
                .setGroupName(groupName)
                .setAuthor(item.getAuthor())
                .setSelectQuality(false);

        // The item's index is set only when present, leaving UrlParseParam's own default
        // otherwise.
        if (item.getIndex() != null) {
            urlParseParam.setIndex(item.getIndex());
        }

        return urlParseParam;
    }

    private void trimDedupeStore() {
        if (processedKeys.size() > MAX_DEDUPE_SIZE) {
            processedKeys.clear();
        }
    }

    /**
     * Returns "" for a missing header so verifyAuth compares against a non-null value.
     */
    private static String firstHeader(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value != null ? value : "";
    }
}
