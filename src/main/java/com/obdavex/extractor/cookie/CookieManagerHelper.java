/*
 * Keeps one Cookie string per site in a ConcurrentHashMap that any thread may read or update. It
 * is seeded once, when the class first loads, from the entries stored by HostCookieService. A
 * blank value is never stored, so a null from getCookie simply means the site has no cookie.
 */
package com.obdavex.extractor.cookie;

import cn.hutool.core.util.EnumUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.model.HostCookieEntity;
import com.obdavex.client.service.HostCookieService;
import com.obdavex.common.enums.VideoHostEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 各站点请求所带的 Cookie。启动时从 HostCookieService 读入，之后由浏览器取到的 Cookie 和 HostCookieService 的改动更新。
 */
public class CookieManagerHelper {

    private static final Map<VideoHostEnum, String> COOKIES = new ConcurrentHashMap<>();

    static {
        for (HostCookieEntity entity : HostCookieService.INSTANCE.listAll()) {
            // A stored host string that names no VideoHostEnum constant yields null here and is
            // skipped, so it cannot make class loading fail.
            VideoHostEnum host = EnumUtil.fromStringQuietly(VideoHostEnum.class, entity.getHost());
            if (host != null && StrUtil.isNotBlank(entity.getContent())) {
                COOKIES.put(host, entity.getContent());
            }
        }
    }

    private CookieManagerHelper() {
    }

    /**
     * 空白的 cookie 表示清除该站点的 Cookie。
     */
    public static void setCookie(VideoHostEnum host, String cookie) {
        // A null host is ignored rather than stored, since the map cannot take null keys.
        if (host == null) {
            return;
        }
        if (StrUtil.isBlank(cookie)) {
            COOKIES.remove(host);
        } else {
            COOKIES.put(host, cookie);
        }
    }

    /**
     * 该站点请求应带的 Cookie，没有时为 null。
     */
    public static String getCookie(VideoHostEnum host) {
        return host == null ? null : COOKIES.get(host);
    }
}
