/*
 * Tests the settings object in three ways. Values set on one loaded object are written to the
 * settings file and read back by a second load. Missing save and temp folders are created when
 * settings load. The monitor callback URL and web server URL are assembled from host, port and
 * path. The two tests that write the file first keep its current text, then in finally either
 * write that text back or delete the file, so the real settings survive the run.
 */
package com.obdavex.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUtilTest {

    @Test
    void changedSettingsAreSavedAndReadBackByAFreshObject() {
        assertSame(ConfigUtil.getInstance(), ConfigUtil.getInstance());
        // 改的是一个新对象，测试结束后把文件恢复原样，不影响同一 JVM 里其他测试用的单例
        ConfigUtil config = ConfigUtil.load();
        File file = new File(config.getSettingFilePath());
        // The settings file sits under user.home, so a JVM started with another user.home writes
        // its own copy.
        assertTrue(file.getPath().startsWith(System.getProperty("user.home")));
        // null records that no settings file existed, so the finally block deletes the file
        // instead of restoring text.
        String before = file.isFile() ? FileUtil.readUtf8String(file) : null;
        try {
            config.setLanguageSelected(1);
            config.setDownloadMaxLimitTask(5);
            config.setServerJiang("sct-key");
            config.setVideoListMonitorAutoDownload(false);
            config.setWebServerPasswordHash("hash");
            config.setAgree();
            config.save();
            // 这两个 setter 之后没有 save()，要自己写文件
            config.setLoginToken("token-1");
            config.setLastSelectPath("/tmp/last");

            // A second load sees only what reached the file, so each check below proves the value
            // was written, including the two set without save().
            ConfigUtil fresh = ConfigUtil.load();
            assertEquals(1, fresh.getLanguageSelected());
            assertEquals(5, fresh.getDownloadMaxLimitTask());
            assertEquals("sct-key", fresh.getServerJiangKey());
            assertFalse(fresh.isVideoListMonitorAutoDownload());
            assertTrue(fresh.isWebServerPasswordSet());
            assertTrue(fresh.getAgree());
            assertTrue(fresh.isLogin());
            assertEquals("/tmp/last", fresh.getLastSelectPath());

            // Clearing the token must persist as well: the next load then reports not logged in.
            config.setLoginToken(null);
            assertFalse(ConfigUtil.load().isLogin());
            assertTrue(new File(config.getLogFilePath()).isFile());
        } finally {
            if (before == null) {
                FileUtil.del(file);
            } else {
                FileUtil.writeUtf8String(before, file);
            }
        }
    }

    /**
     * 设置文件还在、保存与临时目录被删了：读设置时重新建好（否则设置再也存不了）
     */
    @Test
    void missingFoldersAreMadeAtLoad(@TempDir File dir) {
        ConfigUtil config = ConfigUtil.load();
        File file = new File(config.getSettingFilePath());
        String before = file.isFile() ? FileUtil.readUtf8String(file) : null;
        try {
            config.setSaveFilePath(new File(dir, "save").getPath());
            config.setTempFileDir(new File(dir, "temp").getPath());
            config.save();
            // The loaded object is discarded; only the side effect of creating the two folders is
            // checked.
            ConfigUtil.load();
            assertTrue(new File(dir, "save").isDirectory());
            assertTrue(new File(dir, "temp").isDirectory());
        } finally {
            if (before == null) {
                FileUtil.del(file);
            } else {
                FileUtil.writeUtf8String(before, file);
            }
        }
    }

    @Test
    void monitorAndWebUrlsAreBuiltFromHostPortAndPath() {
        ConfigUtil config = ConfigUtil.load();
        assertEquals("http://127.0.0.1:18889/api/monitor/video-list/callback", config.buildVideoListMonitorCallbackUrl());
        config.setVideoListMonitorServerHost("192.168.1.5");
        config.setVideoListMonitorServerPort(9000);
        config.setVideoListMonitorCallbackPath("hook");
        // A path given without a leading slash still gets one: "hook" becomes "/hook" after the
        // port.
        assertEquals("http://192.168.1.5:9000/hook", config.buildVideoListMonitorCallbackUrl());

        config.setWebServerHost("0.0.0.0");
        config.setWebServerPort(18990);
        assertEquals("http://127.0.0.1:18990/", config.buildWebServerUrl());
    }
}
