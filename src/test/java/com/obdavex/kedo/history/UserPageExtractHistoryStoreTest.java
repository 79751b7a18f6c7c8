/*
 * Exercises the singleton user-page extract history store. Records are saved or updated by URL and
 * kept newest first, each with a type, a title, a trimmed remark and item statistics. At most 200
 * are kept. After each change, the results are compared with what a separately constructed
 * instance reports. Each test clears the shared instance first, so earlier runs don't affect the
 * counts.
 */
package com.obdavex.kedo.history;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UserPageExtractHistoryStoreTest {

    /**
     * Builds a GENERIC video list whose items get create times of 1,000,000 ms times their 1-based
     * position, so a list of three items has its latest time at 3,000,000 ms.
     */
    private static VideoList list(String url, String title, int items) {
        List<VideoListItem> list = new ArrayList<>();
        for (int i = 0; i < items; i++) {
            VideoListItem item = new VideoListItem();
            item.setTitle("v" + i);
            item.setCreateTime(new Date(1_000_000L * (i + 1)));
            list.add(item);
        }
        VideoList videoList = new VideoList().setUrl(url);
        videoList.setTitle(title);
        videoList.setVideoHostEnum(VideoHostEnum.GENERIC);
        videoList.setVideoListItemList(list);
        return videoList;
    }

    /**
     * Creates a second instance through the non-public no-argument constructor, bypassing
     * getInstance, so assertions on it don't read the shared instance's list.
     */
    private static UserPageExtractHistoryStore freshStore() throws Exception {
        Constructor<UserPageExtractHistoryStore> c = UserPageExtractHistoryStore.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    void historyIsKeptNewestFirstAndReadBackFromItsFile() throws Exception {
        UserPageExtractHistoryStore store = UserPageExtractHistoryStore.getInstance();
        store.clear();
        store.saveOrUpdate(list("http://127.0.0.1/a", "A", 2), "user");
        store.saveOrUpdate(list("http://127.0.0.1/b", null, 0), "playlist");
        // Only existing URLs are updated: the unknown URL adds nothing, which leaves two records,
        // and a gets title A2 and three items.
        store.updateIfPresent(list("http://127.0.0.1/a", "A2", 3));
        store.updateIfPresent(list("http://127.0.0.1/unknown", "X", 1));
        store.updateTitleIfPresent("http://127.0.0.1/b", "B");
        store.updateRemark("http://127.0.0.1/a", "  note  ");

        List<UserPageExtractHistoryRecord> records = store.listRecords();
        // a comes first although b was saved after it, so the later updates of a count as newest.
        assertEquals(2, records.size());
        UserPageExtractHistoryRecord a = records.get(0);
        assertEquals("http://127.0.0.1/a", a.getUrl());
        assertEquals("A2", a.getTitle());
        assertEquals("user", a.getType());
        // The remark was saved with its surrounding spaces trimmed.
        assertEquals("note", a.getRemark());
        // The count and time come from the three-item update, whose latest item was created at
        // 3,000,000 ms.
        assertEquals(3, a.getLastItemCount());
        assertEquals(new Date(3_000_000L), a.getLastItemUpdateTime());
        assertEquals("B", records.get(1).getTitle());

        List<UserPageExtractHistoryRecord> reloaded = freshStore().listRecords();
        assertEquals(2, reloaded.size());
        assertEquals("note", reloaded.get(0).getRemark());
        assertEquals("B", reloaded.get(1).getTitle());

        // Removal and clearing are checked only through fresh instances.
        store.remove("http://127.0.0.1/b");
        assertEquals(1, freshStore().listRecords().size());
        store.clear();
        assertTrue(freshStore().listRecords().isEmpty());
    }

    @Test
    void atMostTwoHundredRecordsAreKept() {
        UserPageExtractHistoryStore store = UserPageExtractHistoryStore.getInstance();
        store.clear();
        // 205 distinct URLs with no title: the five oldest drop out, and the newest record uses
        // its URL as its title.
        for (int i = 0; i < 205; i++) {
            store.saveOrUpdate(list("http://127.0.0.1/u" + i, null, 0), "user");
        }
        List<UserPageExtractHistoryRecord> records = store.listRecords();
        assertEquals(200, records.size());
        assertEquals("http://127.0.0.1/u204", records.get(0).getUrl());
        assertEquals("http://127.0.0.1/u204", records.get(0).getTitle());
        store.clear();
    }
}
