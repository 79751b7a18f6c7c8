/*
 * Checks that a download item's file, status and video info survive a round trip through the JSON
 * file under the user's home directory. It waits for the delayed write, then reads the file with a
 * second DownloaderItemService built by reflection, so the data comes from disk and not from the
 * singleton's memory.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.VideoInfo;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DownloaderItemServiceTest {

    @Test
    void itemsAreReadBackWithTheirFileStatusAndVideo() throws Exception {
        DownloaderItem item = new DownloaderItem();
        // The file never needs to exist; only its path is stored and compared.
        item.setFile(new File("/tmp/kedou-test/a.mp4"));
        item.setDownloadStatusEnum(DownloadStatusEnum.FINISH);
        item.setVideoInfo(new VideoInfo().setUrl("http://127.0.0.1/roundtrip"));
        DownloaderItemService.getINSTANCE().update(item);

        // 写盘是延迟的：等文件里出现这条任务
        File store = new File(System.getProperty("user.home"), ".kedou/download-items.json");
        // Polls up to 50 times at 100 ms, about five seconds, until the file holds this item's
        // URL.
        for (int i = 0; i < 50 && !(store.exists() && FileUtil.readUtf8String(store).contains("roundtrip")); i++) {
            Thread.sleep(100);
        }
        // The constructor is opened with setAccessible so a separate instance can be built that
        // reads the store on its own.
        Constructor<DownloaderItemService> c = DownloaderItemService.class.getDeclaredConstructor();
        c.setAccessible(true);
        List<DownloaderItem> reloaded = c.newInstance().listAll();
        DownloaderItem back = reloaded.stream().filter(d -> d.getId().equals(item.getId())).findFirst().orElseThrow();
        assertEquals(item.getFile(), back.getFile());
        assertEquals(DownloadStatusEnum.FINISH, back.getDownloadStatusEnum());
        assertEquals("http://127.0.0.1/roundtrip", back.getVideoInfo().getUrl());
        // Removes the item again, so the shared store is left as it was found.
        DownloaderItemService.getINSTANCE().delete(item);
    }
}
