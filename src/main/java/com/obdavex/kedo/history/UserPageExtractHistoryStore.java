/*
 * Keeps a most-recently-used list of extracted personal home page URLs in memory and mirrors it to
 * a JSON file in the user's home directory, shared through one process-wide instance. Public
 * mutators are synchronized on the instance and all funnel through findByUrl, which matches by
 * trimmed URL, so each URL has at most one record. Extraction updates go through upsert, move the
 * record to the front, cap the list at MAX_RECORDS and schedule a debounced write. Remark edits,
 * removals and clearing write to disk at once instead, cancelling any pending debounced write
 * first.
 */
package com.obdavex.kedo.history;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 个人主页提取历史记录（本地 JSON 持久化，全局共享）。
 */
public class UserPageExtractHistoryStore {

    private static final Logger log = LoggerFactory.getLogger(UserPageExtractHistoryStore.class);

    /**
     * Cap on stored records; because the newest record sits at index 0, trimming drops entries
     * from the tail, the least recently used ones.
     */
    private static final int MAX_RECORDS = 200;
    /**
     * Debounce window: each schedulePersist cancels the pending write, so a burst of updates
     * within 300 ms produces one file write.
     */
    private static final long PERSIST_DELAY_MS = 300L;

    /**
     * Must be initialised before INSTANCE, because static fields initialise in textual order and
     * the constructor's loadFromFile reads this path.
     */
    private static final String STORE_FILE = resolveStoreFilePath();

    private static final UserPageExtractHistoryStore INSTANCE = new UserPageExtractHistoryStore();

    /**
     * Ordered newest first; copy-on-write lets listRecords and the background flush iterate while
     * synchronized mutators change the list.
     */
    private final CopyOnWriteArrayList<UserPageExtractHistoryRecord> records = new CopyOnWriteArrayList<>();

    /**
     * Guards only persistFuture, so scheduling and cancelling the debounced write do not need the
     * instance monitor.
     */
    private final Object persistScheduleLock = new Object();
    private ScheduledFuture<?> persistFuture;

    private UserPageExtractHistoryStore() {
        loadFromFile();
    }

    public static UserPageExtractHistoryStore getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new list holding the same record objects, so adding to or removing from it leaves
     * the store unchanged.
     */
    public List<UserPageExtractHistoryRecord> listRecords() {
        return new ArrayList<>(records);
    }

    /**
     * Creates the record if the URL is new, otherwise refreshes it and moves it to the front; a
     * null list or blank URL is ignored.
     */
    public synchronized void saveOrUpdate(VideoList videoList, String type) {
        if (videoList == null || StrUtil.isBlank(videoList.getUrl())) {
            return;
        }
        upsert(videoList, type, true);
    }

    /**
     * Refreshes counts and times of an already stored URL without creating one; the null type
     * keeps the stored type.
     */
    public synchronized void updateIfPresent(VideoList videoList) {
        if (videoList == null || StrUtil.isBlank(videoList.getUrl())) {
            return;
        }
        if (findByUrl(videoList.getUrl()) == null) {
            return;
        }
        upsert(videoList, null, false);
    }

    /**
     * An unchanged title schedules no write, and the record keeps its position in the list.
     */
    public synchronized void updateTitleIfPresent(String url, String title) {
        if (StrUtil.isBlank(url) || StrUtil.isBlank(title)) {
            return;
        }
        UserPageExtractHistoryRecord existing = findByUrl(url);
        if (existing == null) {
            return;
        }
        if (title.equals(existing.getTitle())) {
            return;
        }
        existing.setTitle(title);
        schedulePersist();
    }

    /**
     * Remark is trimmed and written immediately; a blank or unknown URL makes this a no-op because
     * findByUrl returns null.
     */
    public synchronized void updateRemark(String url, String remark) {
        UserPageExtractHistoryRecord existing = findByUrl(url);
        if (existing == null) {
            return;
        }
        existing.setRemark(StrUtil.trim(remark));
        persistNow();
    }

    public synchronized void remove(String url) {
        UserPageExtractHistoryRecord existing = findByUrl(url);
        if (existing != null) {
            records.remove(existing);
            persistNow();
        }
    }

    public synchronized void clear() {
        records.clear();
        persistNow();
    }

    /**
     * createIfAbsent false returns without touching anything when the URL is unknown, so callers
     * can reuse this for update-only paths.
     */
    private void upsert(VideoList videoList, String type, boolean createIfAbsent) {
        String url = videoList.getUrl().trim();
        UserPageExtractHistoryRecord existing = findByUrl(url);
        Date now = new Date();

        if (existing == null) {
            if (!createIfAbsent) {
                return;
            }
            existing = new UserPageExtractHistoryRecord()
                    .setUrl(url)
                    .setCreateTime(now);
            records.add(0, existing);
        } else {
            // Removing then inserting at 0 moves an existing record to the front, keeping the list
            // ordered by last use.
            records.remove(existing);
            records.add(0, existing);
        }

        if (StrUtil.isNotBlank(videoList.getTitle())) {
            existing.setTitle(videoList.getTitle());
        }
        // Falls back to the URL as title only when neither the incoming list nor the stored record
        // has one.
        if (StrUtil.isBlank(existing.getTitle())) {
            existing.setTitle(url);
        }
        if (StrUtil.isNotBlank(type)) {
            existing.setType(type);
        }
        if (videoList.getVideoHostEnum() != null) {
            existing.setHost(videoList.getVideoHostEnum().name());
        }
        existing.setLastUsedTime(now);
        // CollUtil.size treats a null item list as size 0.
        existing.setLastItemCount(CollUtil.size(videoList.getVideoListItemList()));
        Date lastItemTime = resolveLatestItemTime(videoList);
        // When no item time can be resolved the previous lastItemUpdateTime is kept rather than
        // cleared.
        if (lastItemTime != null) {
            existing.setLastItemUpdateTime(lastItemTime);
        }

        // Trimming after the front insert means the record just touched is never the one removed.
        trimRecords();
        schedulePersist();
    }

    private UserPageExtractHistoryRecord findByUrl(String url) {
        if (StrUtil.isBlank(url)) {
            return null;
        }
        String normalized = url.trim();
        for (UserPageExtractHistoryRecord record : records) {
            if (record != null && normalized.equals(StrUtil.trim(record.getUrl()))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Takes the maximum over items, skipping those without a resolvable time; e.g. times 10:00,
     * none, 12:00 give 12:00, and all-unresolvable gives null.
     */
    private static Date resolveLatestItemTime(VideoList videoList) {
        if (videoList == null || CollUtil.isEmpty(videoList.getVideoListItemList())) {
            return null;
        }
        Date latest = null;
        for (VideoListItem item : videoList.getVideoListItemList()) {
            Date itemTime = resolveItemTime(item);
            if (itemTime != null && (latest == null || itemTime.after(latest))) {
                latest = itemTime;
            }
        }
        return latest;
    }

    /**
     * Prefers the Date field, then parses the string form with Hutool's DateUtil; a parse failure
     * yields null instead of propagating.
     */
    private static Date resolveItemTime(VideoListItem item) {
        if (item == null) {
            return null;
        }
        if (item.getCreateTime() != null) {
            return item.getCreateTime();
        }
        if (StrUtil.isBlank(item.getCreateTimeStr())) {
            return null;
        }
        try {
            return DateUtil.parse(item.getCreateTimeStr());
        } catch (Exception ignored) {
            return null;
        }
    }

    private void trimRecords() {
        while (records.size() > MAX_RECORDS) {
            records.remove(records.size() - 1);
        }
    }

    /**
     * A missing or blank file leaves the list empty; any read or JSON error is logged and the list
     * cleared, so startup never fails here.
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
            List<UserPageExtractHistoryRecord> loaded = JSONUtil.toList(json, UserPageExtractHistoryRecord.class);
            records.clear();
            if (CollUtil.isNotEmpty(loaded)) {
                records.addAll(loaded);
                // A file with more than MAX_RECORDS entries keeps only the first 200, the most
                // recently used ones.
                trimRecords();
            }
            log.info("loaded {} user page extract history record(s) from {}", records.size(), STORE_FILE);
        } catch (Exception ex) {
            log.warn("load user page extract history failed: {}", STORE_FILE, ex);
            records.clear();
        }
    }

    private void schedulePersist() {
        synchronized (persistScheduleLock) {
            if (persistFuture != null) {
                // cancel(false) does not interrupt a write already running; it only stops one
                // still waiting for its delay.
                persistFuture.cancel(false);
            }
            persistFuture = GlobalExecutor.getScheduledExecutorService().schedule(
                    this::flushPersist,
                    PERSIST_DELAY_MS,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the scheduler thread and takes the instance monitor so the file is written while no
     * synchronized mutator is changing record fields.
     */
    private void flushPersist() {
        synchronized (this) {
            persistToFile();
        }
    }

    /**
     * Clears the pending debounced write before writing synchronously; a flush that already
     * started waits on this monitor and then writes the same state.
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
     * Creates the parent directory on first write; failures are only logged, and the in-memory
     * list stays as it is.
     */
    private void persistToFile() {
        try {
            File file = new File(STORE_FILE);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            FileUtil.writeUtf8String(JSONUtil.toJsonPrettyStr(records), file);
        } catch (Exception ex) {
            log.warn("persist user page extract history failed: {}", STORE_FILE, ex);
        }
    }

    /**
     * Uses the system temp directory when user.home is blank, and the working directory "." if
     * that property is absent too.
     */
    private static String resolveStoreFilePath() {
        String userHome = System.getProperty("user.home");
        if (StrUtil.isBlank(userHome)) {
            userHome = System.getProperty("java.io.tmpdir", ".");
        }
        return userHome + File.separator + ".kedou"
                + File.separator + "history"
                + File.separator + "user-page-extract.json";
    }
}
