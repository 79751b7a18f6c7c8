/*
 * Checks CrawledDataService against its store. Rows are kept per host and id, counted, paged with
 * a 1-based page number, and deleted without touching another host's rows that share the same id.
 */
package com.obdavex.client.service;

import com.obdavex.client.model.CrawledDataEntity;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CrawledDataServiceTest {

    private static CrawledDataEntity row(String host, String vid, int n) {
        CrawledDataEntity e = new CrawledDataEntity();
        e.setHost(host);
        e.setVid(vid);
        e.setSerialNumber(String.valueOf(n));
        e.setCrawlTime("2024-01-01 10:00:00");
        e.setDataJson("{\"标题\":\"t" + n + "\"}");
        return e;
    }

    @Test
    void rowsAreInsertedCountedPagedAndDeletedPerHostAndId() {
        CrawledDataService service = CrawledDataService.getINSTANCE();
        // Clears both keys first, so leftover rows cannot change the counts.
        service.delete("h1", "task");
        service.delete("h2", "task");
        for (int i = 1; i <= 5; i++) {
            service.insertData(row("h1", "task", i));
        }
        service.insertData(row("h2", "task", 1));

        assertEquals(5, service.count("h1", "task"));
        assertEquals(0, service.count("h1", "other"));
        // Page 2 with size 2 skips the first two rows, giving serial numbers 3 and 4. Page 3 holds
        // only row 5.
        List<CrawledDataEntity> page2 = service.selectByVidAndHost("h1", "task", 2, 2);
        assertEquals(List.of("3", "4"), page2.stream().map(CrawledDataEntity::getSerialNumber).toList());
        assertEquals(1, service.selectByVidAndHost("h1", "task", 3, 2).size());

        service.delete("h1", "task");
        assertEquals(0, service.count("h1", "task"));
        assertEquals(1, service.count("h2", "task"));
    }
}
