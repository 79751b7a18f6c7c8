/*
 * Keeps crawled rows in one in-memory list that the singleton's constructor loads once; reads
 * filter that list by exact host and vid, and writes save the whole list to the file. Inserts
 * arrange a single delayed write on the shared scheduled executor, so a burst of inserts within
 * the delay shares one write, while deletes write at once.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.CrawledDataEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * 爬取结果行（~/.kedou/crawled-data.json），按 (host, vid) 归组，保持插入顺序：启动时读入，保存在内存，写整个文件。
 * 逐行插入很频繁，所以插入后延迟写盘，删除立即写盘。
 */
@Slf4j
public class CrawledDataService {

    private static final long PERSIST_DELAY_MS = 500L;
    private static final File STORE_FILE = new File(System.getProperty("user.home"), ".kedou" + File.separator + "crawled-data.json");

    @Getter
    private static final CrawledDataService INSTANCE = new CrawledDataService();

    private final List<CrawledDataEntity> records = new ArrayList<>();
    private ScheduledFuture<?> persistFuture;

    /**
     * A missing file leaves the list empty; a read or parse failure is only logged, and the list
     * also stays empty.
     */
    private CrawledDataService() {
        try {
            if (STORE_FILE.exists()) {
                records.addAll(JSONUtil.toList(FileUtil.readUtf8String(STORE_FILE), CrawledDataEntity.class));
            }
        } catch (Exception e) {
            log.warn("load crawled data failed: {}", STORE_FILE, e);
        }
    }

    public synchronized long count(String host, String vid) {
        return records.stream().filter(r -> belongs(r, host, vid)).count();
    }

    /**
     * pageNo 从 1 开始。
     */
    public synchronized List<CrawledDataEntity> selectByVidAndHost(String host, String vid, int pageNo, int pageSize) {
        // Pages count from 1, and a pageNo below 1 counts as 1; pageNo 3 with pageSize 10 skips 20
        // matching rows and returns up to 10. pageSize must not be negative, because skip and
        // limit reject negative values.
        return records.stream()
                .filter(r -> belongs(r, host, vid))
                .skip((long) Math.max(0, pageNo - 1) * pageSize)
                .limit(pageSize)
                .toList();
    }

    public synchronized void insertData(CrawledDataEntity entity) {
        records.add(entity);
        schedulePersist();
    }

    public synchronized void delete(String host, String vid) {
        if (records.removeIf(r -> belongs(r, host, vid))) {
            persist();
        }
    }

    private static boolean belongs(CrawledDataEntity r, String host, String vid) {
        // StrUtil.equals is null-safe, so a row with a null host or vid matches only a null
        // argument.
        return StrUtil.equals(r.getHost(), host) && StrUtil.equals(r.getVid(), vid);
    }

    private synchronized void schedulePersist() {
        // A new write is scheduled only when none is pending; the pending write serializes the
        // list when it runs, so it also carries inserts made after it was scheduled.
        if (persistFuture == null || persistFuture.isDone()) {
            persistFuture = GlobalExecutor.getScheduledExecutorService().schedule(this::persist, PERSIST_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void persist() {
        try {
            FileUtil.writeUtf8String(JSONUtil.toJsonStr(records), STORE_FILE);
        } catch (Exception e) {
            log.warn("persist crawled data failed: {}", STORE_FILE, e);
        }
    }
}
