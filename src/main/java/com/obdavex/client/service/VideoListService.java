/*
 * Loads saved video lists once in the constructor and keeps them in memory; removeInvalidData
 * rewrites the file only when it dropped something.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.common.model.VideoList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 保存的视频列表（~/.kedou/video-list.json）：启动时读入，保存在内存，写整个文件。
 */
@Slf4j
public class VideoListService {

    private static final File STORE_FILE = new File(System.getProperty("user.home"), ".kedou" + File.separator + "video-list.json");

    public static final VideoListService INSTANCE = new VideoListService();

    private final List<VideoList> records = new ArrayList<>();

    private VideoListService() {
        try {
            if (STORE_FILE.exists()) {
                // A missing file leaves the list empty; a read or parse failure is logged, and the
                // list stays empty.
                records.addAll(JSONUtil.toList(FileUtil.readUtf8String(STORE_FILE), VideoList.class));
            }
        } catch (Exception e) {
            log.warn("load video list failed: {}", STORE_FILE, e);
        }
    }

    /**
     * 启动时清理：去掉没有链接或没有条目的列表。
     */
    public synchronized void removeInvalidData() {
        // Null entries and lists with a blank URL or a null or empty item list are all dropped;
        // the compact JSON write happens only when removeIf removed at least one.
        if (records.removeIf(r -> r == null || StrUtil.isBlank(r.getUrl()) || r.getVideoListItemList() == null || r.getVideoListItemList().isEmpty())) {
            try {
                FileUtil.writeUtf8String(JSONUtil.toJsonStr(records), STORE_FILE);
            } catch (Exception e) {
                log.warn("persist video list failed: {}", STORE_FILE, e);
            }
        }
    }
}
