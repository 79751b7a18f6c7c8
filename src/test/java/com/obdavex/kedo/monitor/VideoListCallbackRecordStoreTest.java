/*
 * Checks how the callback record store turns a list-monitor payload into one record per item.
 * Items marked new are RECEIVED, and items without a play URL are SKIPPED with noPlayUrl. A
 * payload with update false skips every item with noUpdate. The newest record is listed first and
 * status changes are applied by id. A fresh instance built by reflection must report the same
 * records afterwards, until clear empties both.
 */
package com.obdavex.kedo.monitor;

import cn.hutool.json.JSONUtil;
import com.obdavex.common.model.VideoListCallbackPayload;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class VideoListCallbackRecordStoreTest {

    /**
     * The third item has no playUrl; the monitor title comes from urlParseParam.newTitle and the
     * task id from taskId.
     */
    private static VideoListCallbackPayload payload(boolean update) {
        String json = "{\"taskId\":\"t1\",\"callbackTime\":\"2026-12-01 10:00:00\",\"update\":" + update + ","
                + "\"host\":\"generic\",\"urlParseParam\":{\"businessType\":\"videoList\",\"newTitle\":\"Group\"},"
                + "\"result\":{\"videoListItemList\":["
                + "{\"title\":\"old\",\"playUrl\":\"http://127.0.0.1/old.mp4\",\"newData\":false},"
                + "{\"title\":\"new\",\"playUrl\":\"http://127.0.0.1/new.mp4\",\"newData\":true},"
                + "{\"title\":\"noUrl\",\"newData\":true}]}}";
        return JSONUtil.toBean(json, VideoListCallbackPayload.class);
    }

    /**
     * Bypasses getInstance so the records come from a separate store instance, not the shared
     * one's list.
     */
    private static List<VideoListCallbackRecord> reload() throws Exception {
        Constructor<VideoListCallbackRecordStore> c = VideoListCallbackRecordStore.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance().listRecords();
    }

    @Test
    void recordsFromPayloadKeepTheirStatesAndAreReadBack() throws Exception {
        VideoListCallbackRecordStore store = VideoListCallbackRecordStore.getInstance();
        store.clear();
        // A null payload yields no records rather than failing.
        assertTrue(store.addFromPayload(null).isEmpty());

        List<VideoListCallbackRecord> added = store.addFromPayload(payload(true));
        assertFalse(added.isEmpty());
        VideoListCallbackRecord fresh = added.stream().filter(r -> "new".equals(r.getTitle())).findFirst().orElseThrow();
        assertEquals(VideoListCallbackParseStatus.RECEIVED, fresh.getParseStatus());
        assertTrue(Boolean.TRUE.equals(fresh.getNewItem()));
        assertEquals("Group", fresh.getMonitorTitle());
        assertEquals("t1", fresh.getTaskId());
        VideoListCallbackRecord noUrl = added.stream().filter(r -> "noUrl".equals(r.getTitle())).findFirst().orElseThrow();
        assertEquals(VideoListCallbackParseStatus.SKIPPED, noUrl.getParseStatus());
        assertEquals("noPlayUrl", noUrl.getParseMessage());

        List<VideoListCallbackRecord> heartbeat = store.addFromPayload(payload(false));
        assertTrue(heartbeat.stream().allMatch(r -> r.getParseStatus() == VideoListCallbackParseStatus.SKIPPED
                && "noUpdate".equals(r.getParseMessage())));
        // The last record of the latest batch is at the head of the list, as the same object.
        assertSame(heartbeat.get(heartbeat.size() - 1), store.listRecords().get(0));

        store.updateStatus(fresh.getId(), VideoListCallbackParseStatus.SUCCESS, "ok");
        // The read-back happens a second after updateStatus and must already show SUCCESS and the
        // new message.
        Thread.sleep(1000);
        List<VideoListCallbackRecord> reloaded = reload();
        // Both batches are kept: the heartbeat records are added alongside the earlier ones, not
        // merged into them.
        assertEquals(added.size() + heartbeat.size(), reloaded.size());
        VideoListCallbackRecord back = reloaded.stream().filter(r -> r.getId().equals(fresh.getId())).findFirst().orElseThrow();
        assertEquals(VideoListCallbackParseStatus.SUCCESS, back.getParseStatus());
        assertEquals("ok", back.getParseMessage());

        store.clear();
        assertTrue(reload().isEmpty());
    }
}
