package com.obdavex.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class ConfigUtilTest {

    @Test
    void changedSettingsAreSavedAndReadBackByAFreshObject() {
        ConfigUtil config = ConfigUtil.getInstance();
        assertSame(config, ConfigUtil.getInstance());
        assertTrue(config.getSettingFilePath().startsWith(System.getProperty("user.home")));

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

        ConfigUtil fresh = ConfigUtil.load();
        assertEquals(1, fresh.getLanguageSelected());
        assertEquals(5, fresh.getDownloadMaxLimitTask());
        assertEquals("sct-key", fresh.getServerJiangKey());
        assertFalse(fresh.isVideoListMonitorAutoDownload());
        assertTrue(fresh.isWebServerPasswordSet());
        assertTrue(fresh.getAgree());
        assertTrue(fresh.isLogin());
        assertEquals("/tmp/last", fresh.getLastSelectPath());

        config.setLoginToken(null);
        assertFalse(ConfigUtil.load().isLogin());
        assertTrue(new File(config.getLogFilePath()).isFile());
    }

    @Test
    void monitorAndWebUrlsAreBuiltFromHostPortAndPath() {
        ConfigUtil config = ConfigUtil.load();
        assertEquals("http://127.0.0.1:18889/api/monitor/video-list/callback", config.buildVideoListMonitorCallbackUrl());
        config.setVideoListMonitorServerHost("192.168.1.5");
        config.setVideoListMonitorServerPort(9000);
        config.setVideoListMonitorCallbackPath("hook");
        assertEquals("http://192.168.1.5:9000/hook", config.buildVideoListMonitorCallbackUrl());

        config.setWebServerHost("0.0.0.0");
        config.setWebServerPort(18990);
        assertEquals("http://127.0.0.1:18990/", config.buildWebServerUrl());
    }
}
