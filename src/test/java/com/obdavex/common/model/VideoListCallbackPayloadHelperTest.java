/*
 * Tests VideoListCallbackPayloadHelper on a callback parsed from JSON that has an unknown host
 * value, two items (only the first flagged newData) and a null entry. With update true, only
 * flagged items go to download and record. With update false, no item counts as new and the result
 * message starts with "无更新". With no flags left, the record falls back to the full list.
 */
package com.obdavex.common.model;

import cn.hutool.json.JSONUtil;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class VideoListCallbackPayloadHelperTest {

    private static VideoListCallbackPayload parse(boolean update) {
        // The trailing null in the item list is skipped, so the full list has 2 entries.
        String body = "{\"taskId\":\"t1\",\"update\":" + update + ",\"urlParseParam\":{\"businessType\":\"videoList\"},"
                + "\"result\":{\"videoHostEnum\":\"unknownHost\",\"videoListItemList\":[{\"title\":\"a\",\"playUrl\":\"http://127.0.0.1/a\",\"newData\":true},"
                + "{\"title\":\"b\",\"playUrl\":\"http://127.0.0.1/b\"},null]}}";
        return JSONUtil.toBean(body, VideoListCallbackPayload.class);
    }

    /** 站点等未知取值不能让回调解析失败 */
    @Test
    void selectsNewItemsForDownloadAndRecordFallsBackToFullList() {
        VideoListCallbackPayload update = parse(true);
        List<VideoListItem> download = VideoListCallbackPayloadHelper.getItemsForDownload(update);
        assertEquals(List.of("a"), download.stream().map(VideoListItem::getTitle).toList());
        assertEquals(2, VideoListCallbackPayloadHelper.getFullVideoList(update).size());
        assertEquals(download, VideoListCallbackPayloadHelper.getItemsForRecord(update));
        assertTrue(VideoListCallbackPayloadHelper.isNewItem(update, download.get(0)));

        // 心跳：newData 不算新视频
        VideoListCallbackPayload heartbeat = parse(false);
        assertFalse(VideoListCallbackPayloadHelper.isNewItem(heartbeat, download.get(0)));
        assertTrue(VideoListCallbackPayloadHelper.resolveResultMessage(heartbeat).startsWith("无更新"));

        // 没有标记新视频时记录完整列表
        update.getResult().getJSONArray("videoListItemList").getJSONObject(0).remove("newData");
        assertTrue(VideoListCallbackPayloadHelper.getItemsForDownload(update).isEmpty());
        assertEquals(2, VideoListCallbackPayloadHelper.getItemsForRecord(update).size());

        // A null payload gives an empty list rather than an exception.
        assertTrue(VideoListCallbackPayloadHelper.getItemsForRecord(null).isEmpty());
    }
}
