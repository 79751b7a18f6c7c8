/*
 * Keeps one cookie string per host in a list that the constructor loads once; each change rewrites
 * the whole file at once and then updates CookieManagerHelper. Hosts are matched by exact string,
 * and save updates the first matching record or adds a new one. Only hosts that are names of
 * VideoHostEnum constants reach CookieManagerHelper.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.EnumUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.model.HostCookieEntity;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.extractor.cookie.CookieManagerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 按站点保存的 Cookie（~/.kedou/host-cookie.json）：启动时读入，保存在内存，每次改动写整个文件。
 * 改动同时同步到 CookieManagerHelper，使之后的请求带上新 Cookie。
 */
@Slf4j
public class HostCookieService {

    private static final File STORE_FILE = new File(System.getProperty("user.home"), ".kedou" + File.separator + "host-cookie.json");

    public static final HostCookieService INSTANCE = new HostCookieService();

    private final List<HostCookieEntity> records = new ArrayList<>();

    private HostCookieService() {
        try {
            if (STORE_FILE.exists()) {
                records.addAll(JSONUtil.toList(FileUtil.readUtf8String(STORE_FILE), HostCookieEntity.class));
            }
        } catch (Exception e) {
            log.warn("load host cookie failed: {}", STORE_FILE, e);
        }
    }

    public synchronized List<HostCookieEntity> listAll() {
        return new ArrayList<>(records);
    }

    public synchronized void save(String host, String content) {
        // A blank host is ignored without writing; content may be null and is stored and passed on
        // as given.
        if (StrUtil.isBlank(host)) {
            return;
        }
        HostCookieEntity entity = find(host);
        if (entity == null) {
            entity = new HostCookieEntity();
            entity.setHost(host);
            records.add(entity);
        }
        entity.setContent(content);
        persist();
        syncCookieManager(host, content);
    }

    public synchronized void deleteCookieByHost(String host) {
        // Only the first record with this host is removed and synced.
        HostCookieEntity entity = find(host);
        if (entity != null) {
            records.remove(entity);
            persist();
            syncCookieManager(host, null);
        }
    }

    public synchronized void clearAllCookie() {
        // The records are copied before clearing so that each host can still be synced after the
        // list is empty.
        List<HostCookieEntity> removed = new ArrayList<>(records);
        records.clear();
        persist();
        for (HostCookieEntity entity : removed) {
            syncCookieManager(entity.getHost(), null);
        }
    }

    private HostCookieEntity find(String host) {
        for (HostCookieEntity entity : records) {
            if (StrUtil.equals(entity.getHost(), host)) {
                return entity;
            }
        }
        return null;
    }

    private static void syncCookieManager(String host, String content) {
        // 只有 VideoHostEnum 里的站点才有提取器使用的 Cookie
        VideoHostEnum hostEnum = EnumUtil.fromStringQuietly(VideoHostEnum.class, host);
        if (hostEnum != null) {
            CookieManagerHelper.setCookie(hostEnum, content);
        }
    }

    private void persist() {
        try {
            FileUtil.writeUtf8String(JSONUtil.toJsonPrettyStr(records), STORE_FILE);
        } catch (Exception e) {
            log.warn("persist host cookie failed: {}", STORE_FILE, e);
        }
    }
}
