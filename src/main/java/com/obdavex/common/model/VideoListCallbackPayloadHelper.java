/*
 * Reads items from the raw result JSON of a monitor callback and splits them into new items for
 * download and items for the history record. Every list method builds on getFullVideoList, so each
 * call converts the JSON again and returns a fresh list. Null payloads or null results yield empty
 * lists and an empty message.
 */
package com.obdavex.common.model;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取监控回调里的列表：result.videoListItemList，新视频带 newData=true
 */
public class VideoListCallbackPayloadHelper {

    private VideoListCallbackPayloadHelper() {
    }

    /**
     * 完整列表，去掉 null 和非对象条目；读不懂的字段留空；从不返回 null
     */
    public static List<VideoListItem> getFullVideoList(VideoListCallbackPayload payload) {
        List<VideoListItem> list = new ArrayList<>();
        if (payload == null || payload.getResult() == null) {
            return list;
        }
        JSONArray array = payload.getResult().getJSONArray("videoListItemList");
        if (array == null) {
            return list;
        }
        for (Object value : array) {
            // Non-object entries such as strings, numbers or JSON null are skipped.
            if (value instanceof JSONObject json) {
                // The true flag makes conversion ignore errors, so an unreadable field stays null
                // instead of failing the whole list.
                list.add(JSONUtil.toBean(json, VideoListItem.class, true));
            }
        }
        return list;
    }

    /**
     * 要下载的条目：newData=true 的条目；从不返回 null
     */
    public static List<VideoListItem> getItemsForDownload(VideoListCallbackPayload payload) {
        List<VideoListItem> list = new ArrayList<>();
        for (VideoListItem item : getFullVideoList(payload)) {
            // A null newData counts as not new; unlike isNewItem, the payload's update flag is not
            // checked here.
            if (Boolean.TRUE.equals(item.getNewData())) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 写入历史的条目：有新视频时只记新视频（与下载条目同序），没有则记完整列表
     */
    public static List<VideoListItem> getItemsForRecord(VideoListCallbackPayload payload) {
        List<VideoListItem> newItems = getItemsForDownload(payload);
        // Example: 5 items with 2 flagged new records those 2; with none flagged it records all 5.
        return newItems.isEmpty() ? getFullVideoList(payload) : newItems;
    }

    /**
     * 结果说明：优先用回调自带的 message，否则按 update 和条目数生成
     */
    public static String resolveResultMessage(VideoListCallbackPayload payload) {
        if (payload == null) {
            return "";
        }
        if (StrUtil.isNotBlank(payload.getMessage())) {
            return payload.getMessage();
        }
        int total = getFullVideoList(payload).size();
        // Example: update true with 5 items, 2 of them new, gives 新增 2 条，共 5 条; update null or
        // false gives 无更新，共 5 条.
        if (!Boolean.TRUE.equals(payload.getUpdate())) {
            return "无更新，共 " + total + " 条";
        }
        return "新增 " + getItemsForDownload(payload).size() + " 条，共 " + total + " 条";
    }

    /**
     * 只有 update=true 的回调里 newData=true 的条目才算新视频
     */
    public static boolean isNewItem(VideoListCallbackPayload payload, VideoListItem item) {
        return payload != null && item != null
                && Boolean.TRUE.equals(payload.getUpdate())
                && Boolean.TRUE.equals(item.getNewData());
    }
}
