/*
 * Caps how many downloads run at once and queues the rest in first-in, first-out order. submit
 * puts an item in the waiting queue, and schedule starts queued items through DownloadHelper.start
 * while fewer than maxCount are running. Each start registers onChange, which releases an item
 * from the running map once its status reaches TEMPSTOP or a later status and schedules the next
 * one, then forwards every change to the listener. Queue and map changes happen under this
 * object's lock.
 */
package com.obdavex.kedo.gui.form;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.downloader.donwloader.DownloadHelper;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * 同时下载的任务数上限（设置里的“同时下载任务数”，1 &lt;&lt; 序号）：超出的任务排队（状态“等待中”），
 * 有任务结束（完成、失败、暂停、取消）时按加入顺序开始下一个。上限可以在下载进行中修改。
 */
public class DownloadTaskConcurrentLimit {

    /**
     * Only touched inside synchronized methods, so a plain ArrayDeque is enough.
     */
    private final Deque<DownloaderItem> waiting = new ArrayDeque<>();
    /**
     * An identity map: two distinct item objects are tracked separately even if they compare
     * equal.
     */
    private final Map<DownloaderItem, Future<?>> running = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Consumer<DownloaderItem> listener;
    private int maxCount;

    /**
     * @param listener 任务的状态或进度变化时调用（在下载线程里）
     */
    public DownloadTaskConcurrentLimit(int maxCount, Consumer<DownloaderItem> listener) {
        // Values below 1 are raised to 1, so at least one download can always run.
        this.maxCount = Math.max(1, maxCount);
        this.listener = listener;
    }

    public synchronized void refreshMaxCount(int maxCount) {
        this.maxCount = Math.max(1, maxCount);
        // Raising the limit starts queued items at once; lowering it stops nothing that is
        // running, and new starts wait until the running count drops below the new limit.
        schedule();
    }

    public synchronized int getMaxCount() {
        return maxCount;
    }

    /**
     * 排队下载；已在排队或下载中的任务不重复加入
     */
    public synchronized void submit(DownloaderItem item) {
        // Both checks compare by reference, matching the identity map.
        if (running.containsKey(item) || waiting.stream().anyMatch(i -> i == item)) {
            return;
        }
        // Clearing the error and resetting the status to NONE lets a failed, paused or cancelled
        // item be queued again and shows it as waiting.
        item.setErrorMessage(null);
        item.setDownloadStatusEnum(DownloadStatusEnum.NONE);
        waiting.add(item);
        schedule();
    }

    /**
     * 从队列里拿掉还没开始的任务
     */
    public synchronized void remove(DownloaderItem item) {
        // Running items are not touched here; they are stopped separately through DownloadHelper.
        waiting.removeIf(i -> i == item);
    }

    private synchronized void finished(DownloaderItem item) {
        // remove returns null when the item was already released, so repeated end-of-download
        // reports schedule only once.
        if (running.remove(item) != null) {
            schedule();
        }
    }

    /**
     * Called only while this object's lock is held.
     */
    private void schedule() {
        while (running.size() < maxCount && !waiting.isEmpty()) {
            DownloaderItem item = waiting.poll();
            running.put(item, DownloadHelper.start(item, this::onChange));
        }
    }

    private void onChange(DownloaderItem item) {
        DownloadStatusEnum status = item.getDownloadStatusEnum();
        // Relies on the enum order: every status from TEMPSTOP onward counts as ended.
        if (status != null && status.ordinal() >= DownloadStatusEnum.TEMPSTOP.ordinal()) {
            finished(item);
        }
        // The listener hears every change, including the one that ended the task, and runs on the
        // download thread.
        listener.accept(item);
    }
}
