/*
 * Tracks download item ids in a concurrent set held by a single shared instance. The static
 * isSphItem check and the forgetSph removal both key on the item's Integer id and ignore items
 * that have no id.
 */
package com.obdavex.client.channels;

import com.obdavex.client.model.DownloaderItem;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 记下哪些下载项来自视频号代理（sph）。代理在本程序里不会启动，所以记录只会被清除：下载列表删除行时调用 forgetSph。
 */
public class WxChannelDownloadSync {

    private static final WxChannelDownloadSync INSTANCE = new WxChannelDownloadSync();

    /** 来自视频号的下载项 id */
    private final Set<Integer> sphItemIds = ConcurrentHashMap.newKeySet();

    private WxChannelDownloadSync() {
    }

    public static WxChannelDownloadSync getInstance() {
        return INSTANCE;
    }

    public static boolean isSphItem(DownloaderItem item) {
        // Although static, this reads the singleton's set. A null item or a null id answers false
        // rather than throwing.
        return item != null && item.getId() != null && INSTANCE.sphItemIds.contains(item.getId());
    }

    public void forgetSph(DownloaderItem item) {
        if (item != null && item.getId() != null) {
            sphItemIds.remove(item.getId());
        }
    }
}
