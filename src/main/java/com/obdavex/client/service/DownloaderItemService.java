/*
 * Keeps download tasks in one in-memory list that the constructor reads once and that is written
 * back as a whole JSON array. Tasks are matched by id: update adds a task or replaces it in place,
 * and delete removes it by id. Both arrange one delayed write on the shared scheduled executor, so
 * rapid status changes share a single write. listAll returns a new list holding the same task
 * objects.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.DownloaderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * 下载任务（~/.kedou/download-items.json）：启动时读入，保存在内存，写整个文件。
 * 内存里保存的就是下载列表中的同一个对象，所以读到的状态总是当前状态；改动后延迟写盘。
 */
@Slf4j
public class DownloaderItemService {

    private static final long PERSIST_DELAY_MS = 300L;
    private static final File STORE_FILE = new File(System.getProperty("user.home"), ".kedou" + File.separator + "download-items.json");

    @Getter
    private static final DownloaderItemService INSTANCE = new DownloaderItemService();

    private final List<DownloaderItem> items = new ArrayList<>();
    private ScheduledFuture<?> persistFuture;

    private DownloaderItemService() {
        try {
            if (STORE_FILE.exists()) {
                for (JSONObject json : JSONUtil.parseArray(FileUtil.readUtf8String(STORE_FILE)).jsonIter()) {
                    // JSONUtil 把 File 写成路径字符串，读回时不会自动转成 File
                    String path = (String) json.remove("file");
                    // The file key was removed above, so the bean mapping never sees a path string
                    // where a File is expected; a blank or missing path leaves file null.
                    DownloaderItem item = json.toBean(DownloaderItem.class);
                    item.setFile(StrUtil.isBlank(path) ? null : new File(path));
                    items.add(item);
                }
            }
        } catch (Exception e) {
            // A failure partway through keeps the tasks already added and skips the rest.
            log.warn("load download items failed: {}", STORE_FILE, e);
        }
    }

    public synchronized List<DownloaderItem> listAll() {
        return new ArrayList<>(items);
    }

    /**
     * 新任务（id 为空）分配 id 后加入，已有任务按 id 替换。
     */
    public synchronized void update(DownloaderItem item) {
        if (item.getId() == null) {
            // A new id is one above the largest existing id: ids 1 and 4 give 5, and an empty list
            // gives 1.
            item.setId(items.stream().mapToInt(DownloaderItem::getId).max().orElse(0) + 1);
        }
        int index = indexOf(item.getId());
        if (index < 0) {
            items.add(item);
        } else {
            // Replacing at the found index keeps the task at its place in the list.
            items.set(index, item);
        }
        schedulePersist();
    }

    public synchronized void delete(DownloaderItem item) {
        int index = indexOf(item.getId());
        if (index >= 0) {
            items.remove(index);
            schedulePersist();
        }
    }

    private int indexOf(Integer id) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).getId(), id)) {
                return i;
            }
        }
        return -1;
    }

    private synchronized void schedulePersist() {
        // A write is scheduled only when none is pending; the pending write serializes the list
        // when it runs, so it includes changes made after it was scheduled.
        if (persistFuture == null || persistFuture.isDone()) {
            persistFuture = GlobalExecutor.getScheduledExecutorService().schedule(this::persist, PERSIST_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void persist() {
        try {
            FileUtil.writeUtf8String(JSONUtil.toJsonStr(items), STORE_FILE);
        } catch (Exception e) {
            log.warn("persist download items failed: {}", STORE_FILE, e);
        }
    }
}
