/*
 * Checks ParseHistoryService filtering, counting, paging, deletion and clearing. A second test
 * checks that ParseStatusLookup gives a download status by matching an item's URL or its vid, and
 * the given fallback otherwise. Both tests work on the shared singleton stores: the first clears
 * history at the start, and the second deletes its download item at the end.
 */
package com.obdavex.client.service;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.VideoInfo;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ParseHistoryServiceTest {

    private static ParseHistoryEntity entry(String url, String title, String start) {
        ParseHistoryEntity e = new ParseHistoryEntity();
        e.setVideoUrl(url);
        e.setTitle(title);
        e.setParseStartTime(start);
        return e;
    }

    @Test
    void entriesAreFoundByKeywordAndTimeRangePagedDeletedAndCleared() {
        ParseHistoryService service = ParseHistoryService.getINSTANCE();
        service.clear();
        // Four entries, three of them with "cat" in the title in mixed case. One is in February.
        service.save(entry("http://127.0.0.1/a", "Cat video", "2024-01-01 10:00:00"));
        ParseHistoryEntity b = service.save(entry("http://127.0.0.1/b", "cat again", "2024-01-02 10:00:00"));
        service.save(entry("http://127.0.0.1/c", "Dog", "2024-01-03 10:00:00"));
        service.save(entry("http://127.0.0.1/d", "cat late", "2024-02-01 10:00:00"));

        // "CAT" matches regardless of case. The range runs from Jan 1 10:00:00 to Jan 31, with a
        // start equal to an entry's time counted as inside. That leaves Cat video and cat again,
        // ordered newest start time first.
        ParseHistoryQuery query = new ParseHistoryQuery().setKeyword("CAT").setOffset(0).setPageSize(2);
        query.setStartTime("2024-01-01 10:00:00");
        query.setEndTime("2024-01-31 23:59:59");
        assertEquals(2, service.countByFilter(query));
        List<ParseHistoryEntity> page = service.selectByFilter(query);
        assertEquals(List.of("cat again", "Cat video"), page.stream().map(ParseHistoryEntity::getTitle).toList());

        // 不按时间过滤时跨越全部记录；第二页只剩一条
        query = new ParseHistoryQuery().setKeyword("cat").setOffset(2).setPageSize(2);
        // Without the range all three cat titles count. Offset 2 skips cat late and cat again,
        // leaving Cat video.
        assertEquals(3, service.countByFilter(query));
        assertEquals("Cat video", service.selectByFilter(query).get(0).getTitle());

        // Removing "cat again" by the id that save returned drops the unfiltered count from 3 to
        // 2.
        service.deleteById(b.getId());
        assertEquals(2, service.countByFilter(query.setOffset(0)));
        service.clear();
        // An empty query counts everything, which must be 0 after clear.
        assertEquals(0, service.countByFilter(new ParseHistoryQuery()));
    }

    @Test
    void downloadStatusComesFromTheDownloadItemByUrlOrVidElseTheFallback() {
        DownloaderItem item = new DownloaderItem();
        item.setVideoInfo(new VideoInfo().setUrl("http://127.0.0.1/status").setVid("vid-1"));
        item.setDownloadStatusEnum(DownloadStatusEnum.DOWNLOADING);
        // The service keeps this same object, so setting FINISH afterwards is what a later
        // snapshot sees.
        DownloaderItemService.getINSTANCE().update(item);
        // 表格里的同一个对象改了状态，之后的快照读到新状态
        item.setDownloadStatusEnum(DownloadStatusEnum.FINISH);

        ParseStatusLookup.Snapshot snapshot = ParseStatusLookup.load();
        // A URL match, or a vid match when the URL differs, both give FINISH's status text. With
        // neither matching, the fallback string comes back unchanged.
        assertEquals("已完成", snapshot.downloadStatus("http://127.0.0.1/status", null, "未下载"));
        assertEquals("已完成", snapshot.downloadStatus("http://127.0.0.1/other", "vid-1", "未下载"));
        assertEquals("未下载", snapshot.downloadStatus("http://127.0.0.1/other", "vid-2", "未下载"));
        DownloaderItemService.getINSTANCE().delete(item);
    }
}
