/*
 * Keeps a newest-first list of video list callback records in memory, capped at 200, and mirrors
 * it to a JSON file under the user's home directory. The singleton reads that file once, when it
 * is built. addFromPayload turns each item of a payload into a record with a parse status, and
 * updateStatus later changes that status by id. After an add or update, a file write is scheduled
 * 300 ms later on the shared scheduled executor and any pending write is cancelled, so a burst of
 * changes ends in one write, while clear writes at once. Changes to the list and the file write
 * both run under the instance lock.
 */
package com.obdavex.kedo.monitor;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.common.model.VideoListCallbackPayload;
import com.obdavex.common.model.VideoListCallbackPayloadHelper;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.common.model.VideoListMonitorUrlParseParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoListCallbackRecordStore {

    private static final Logger log = LoggerFactory.getLogger(VideoListCallbackRecordStore.class);

    /**
     * trimRecords drops records from the tail, where the oldest ones sit, until at most this many
     * remain.
     */
    private static final int MAX_RECORDS = 200;
    /**
     * Debounce window: a write runs only once this long has passed with no later add or update.
     */
    private static final long PERSIST_DELAY_MS = 300L;
    private static final String STORE_FILE = resolveStoreFilePath();
    /**
     * Must stay below STORE_FILE because static fields are set in textual order and the
     * constructor's loadFromFile reads STORE_FILE; if the two lines were swapped, it would see
     * null.
     */
    private static final VideoListCallbackRecordStore INSTANCE = new VideoListCallbackRecordStore();

    /**
     * Index 0 is the newest record. Copy-on-write lets listRecords copy the list without taking
     * the instance lock while another thread changes it.
     */
    private final CopyOnWriteArrayList<VideoListCallbackRecord> records = new CopyOnWriteArrayList<>();
    /**
     * Guards only persistFuture, so scheduling a write does not depend on which thread holds the
     * instance lock.
     */
    private final Object persistScheduleLock = new Object();

    /**
     * The pending debounced write, or null when none is scheduled.
     */
    private ScheduledFuture<?> persistFuture;

    private VideoListCallbackRecordStore() {
        loadFromFile();
    }

    public static VideoListCallbackRecordStore getInstance() {
        return INSTANCE;
    }

    /**
     * A new list is returned, so changing it does not change the store, but it holds the same
     * record objects the store holds.
     */
    public List<VideoListCallbackRecord> listRecords() {
        return new ArrayList<>(records);
    }

    /**
     * Unlike add and update, clear writes the empty list to the file at once, on the caller's
     * thread.
     */
    public synchronized void clear() {
        records.clear();
        persistNow();
    }

    public synchronized List<VideoListCallbackRecord> addFromPayload(VideoListCallbackPayload payload) {
        List<VideoListCallbackRecord> added = new ArrayList<>();
        List<VideoListItem> items = VideoListCallbackPayloadHelper.getItemsForRecord(payload);
        // A null payload or a payload with no items adds nothing, schedules no write and returns
        // an empty list.
        if (payload == null || CollUtil.isEmpty(items)) {
            return added;
        }

        VideoListMonitorUrlParseParam monitorParam = payload.getUrlParseParam();
        String monitorTitle = monitorParam != null ? monitorParam.getNewTitle() : null;
        boolean hasUpdate = Boolean.TRUE.equals(payload.getUpdate());
        String resultMessage = VideoListCallbackPayloadHelper.resolveResultMessage(payload);
        // Every record made from this payload gets the same received time.
        Date receivedTime = new Date();

        for (VideoListItem item : items) {
            if (item == null) {
                continue;
            }
            VideoListCallbackRecord record = new VideoListCallbackRecord()
                    .setId(UUID.randomUUID().toString())
                    .setTaskId(payload.getTaskId())
                    .setCallbackTime(payload.getCallbackTime())
                    .setUpdate(payload.getUpdate())
                    .setHost(payload.getHost())
                    .setMonitorTitle(monitorTitle)
                    .setTitle(item.getTitle())
                    .setPlayUrl(item.getPlayUrl())
                    .setAuthor(item.getAuthor())
                    .setVideoCreateTime(item.getCreateTime())
                    .setReceivedTime(receivedTime)
                    .setNewItem(VideoListCallbackPayloadHelper.isNewItem(payload, item))
                    .setResultMessage(resultMessage);

            // A missing or false update flag always gives SKIPPED/noUpdate, even when the item has
            // a play URL. Otherwise a blank play URL gives SKIPPED/noPlayUrl, and any other item
            // is RECEIVED and waits for a later updateStatus.
            if (!hasUpdate) {
                record.setParseStatus(VideoListCallbackParseStatus.SKIPPED).setParseMessage("noUpdate");
            } else if (StrUtil.isBlank(item.getPlayUrl())) {
                record.setParseStatus(VideoListCallbackParseStatus.SKIPPED).setParseMessage("noPlayUrl");
            } else {
                record.setParseStatus(VideoListCallbackParseStatus.RECEIVED);
            }

            // Each item goes to the front, so items A, B, C of one payload are stored as C, B, A
            // ahead of older records, while the returned list keeps them as A, B, C.
            records.add(0, record);
            added.add(record);
        }
        // The cap is applied only after all items are inserted. A payload of 250 items keeps its
        // last 200 in the store, but the returned list still holds all 250.
        trimRecords();
        schedulePersist();
        return added;
    }

    /**
     * Linear scan by id. An unknown id changes nothing and schedules no write.
     */
    public synchronized void updateStatus(String id, VideoListCallbackParseStatus status, String message) {
        for (VideoListCallbackRecord record : records) {
            if (record.getId().equals(id)) {
                record.setParseStatus(status);
                record.setParseMessage(message);
                schedulePersist();
                return;
            }
        }
    }

    private void trimRecords() {
        while (records.size() > MAX_RECORDS) {
            records.remove(records.size() - 1);
        }
    }

    /**
     * A missing or blank file leaves the list empty. A file that cannot be parsed is logged and
     * the list is cleared. A file with more than 200 records is cut to the first 200.
     */
    private void loadFromFile() {
        File file = new File(STORE_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            String json = FileUtil.readUtf8String(file);
            if (StrUtil.isBlank(json)) {
                return;
            }
            List<VideoListCallbackRecord> loaded = JSONUtil.toList(json, VideoListCallbackRecord.class);
            records.clear();
            if (CollUtil.isNotEmpty(loaded)) {
                records.addAll(loaded);
                trimRecords();
            }
            log.info("loaded {} video list callback record(s) from {}", records.size(), STORE_FILE);
        } catch (Exception e) {
            log.warn("load video list callback records failed: {}", STORE_FILE, e);
            records.clear();
        }
    }

    /**
     * cancel(false) does not interrupt a write that is already running. For example, three updates
     * 100 ms apart lead to one write about 300 ms after the third.
     */
    private void schedulePersist() {
        synchronized (persistScheduleLock) {
            if (persistFuture != null) {
                persistFuture.cancel(false);
            }
            persistFuture = GlobalExecutor.getScheduledExecutorService()
                    .schedule(this::flushPersist, PERSIST_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the executor thread. It takes the instance lock so the JSON is built from a list
     * that no add, update or clear is changing at that moment.
     */
    private void flushPersist() {
        synchronized (this) {
            persistToFile();
        }
    }

    /**
     * Called from clear while it holds the instance lock. It drops any pending write so a stale
     * scheduled write cannot follow this one.
     */
    private synchronized void persistNow() {
        synchronized (persistScheduleLock) {
            if (persistFuture != null) {
                persistFuture.cancel(false);
                persistFuture = null;
            }
        }
        persistToFile();
    }

    /**
     * Parent directories are created when missing. A failed write is only logged, and the records
     * in memory stay as they are.
     */
    private void persistToFile() {
        try {
            File file = new File(STORE_FILE);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            FileUtil.writeUtf8String(JSONUtil.toJsonPrettyStr(records), file);
        } catch (Exception e) {
            log.warn("persist video list callback records failed: {}", STORE_FILE, e);
        }
    }

    /**
     * Gives user.home/.kedou/monitor/video-list-callback-records.json. When user.home is blank it
     * uses java.io.tmpdir instead, and "." when that property is unset too.
     */
    private static String resolveStoreFilePath() {
        String userHome = System.getProperty("user.home");
        if (StrUtil.isBlank(userHome)) {
            userHome = System.getProperty("java.io.tmpdir", ".");
        }
        return userHome + File.separator + ".kedou"
                + File.separator + "monitor"
                + File.separator + "video-list-callback-records.json";
    }
}
