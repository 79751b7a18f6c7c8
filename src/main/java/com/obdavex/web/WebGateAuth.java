/*
 * Guards the web downloader with an optional password. hashPassword makes the salted value kept in
 * settings, and verify checks a plain password against it. login turns a correct password into a
 * random token and stores it with an expiry in a static ConcurrentHashMap that every request
 * thread shares. allowed then accepts a request only if its Cookie header carries a live token
 * from that map. logout removes one token. clearSessions empties the map, so every browser has to
 * log in again.
 */
package com.obdavex.web;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;

import com.obdavex.client.util.ConfigUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Web 下载器的访问密码。设置里只存 "盐$sha256(盐+密码)"；设了密码后，除页面与登录外的每个路由都要登录给的会话 Cookie。
 * 会话只在内存里，清除或更换密码时全部作废。
 */
public final class WebGateAuth {

    static final String COOKIE_NAME = "kedou_web_session";
    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    private static final long SESSION_MILLIS = 7L * 24 * 3600 * 1000;

    /** token -> 到期时间 */
    private static final Map<String, Long> SESSIONS = new ConcurrentHashMap<>();

    private WebGateAuth() {
    }

    public static String hashPassword(String plain) {
        // Sixteen random bytes give a 32-character hex salt, which never contains '$'. That lets
        // verify split the stored value at its first '$'.
        String salt = HexUtil.encodeHexStr(RandomUtil.randomBytes(16));
        return salt + "$" + DigestUtil.sha256Hex(salt + plain);
    }

    public static void clearSessions() {
        SESSIONS.clear();
    }

    static boolean passwordSet() {
        return StrUtil.isNotBlank(ConfigUtil.getInstance().getWebServerPasswordHash());
    }

    /**
     * Splits the stored value at its first '$', recomputes sha256Hex(salt + plain) and compares it
     * with the stored digest through MessageDigest.isEqual, whose time does not depend on where
     * the bytes differ. It returns false for a null password, a blank hash or a hash with no '$'.
     */
    static boolean verify(String plain, String hash) {
        if (plain == null || StrUtil.isBlank(hash) || !hash.contains("$")) {
            return false;
        }
        String salt = StrUtil.subBefore(hash, "$", false);
        String expected = StrUtil.subAfter(hash, "$", false);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                DigestUtil.sha256Hex(salt + plain).getBytes(StandardCharsets.UTF_8));
    }

    /** 密码正确时返回新的会话 token，否则 null。 */
    static String login(String plain) {
        if (!verify(plain, ConfigUtil.getInstance().getWebServerPasswordHash())) {
            return null;
        }
        // Two hyphen-free UUIDs joined together make a 64-character hex token.
        String token = IdUtil.fastSimpleUUID() + IdUtil.fastSimpleUUID();
        // The stored value is an absolute deadline. An expired entry is removed only when allowed
        // meets it or when the map is cleared.
        SESSIONS.put(token, System.currentTimeMillis() + SESSION_MILLIS);
        return token;
    }

    static void logout(String cookieHeader) {
        String token = tokenOf(cookieHeader);
        if (token != null) {
            SESSIONS.remove(token);
        }
    }

    /** 没设密码时总是放行；否则要求请求带着未过期的会话 Cookie。 */
    static boolean allowed(String cookieHeader) {
        if (!passwordSet()) {
            return true;
        }
        String token = tokenOf(cookieHeader);
        Long expiry = token == null ? null : SESSIONS.get(token);
        if (expiry == null) {
            return false;
        }
        // Example: a token logged in at time T stores T + 604,800,000. It passes at any earlier
        // moment and is removed at the first check after that deadline.
        if (expiry < System.currentTimeMillis()) {
            SESSIONS.remove(token);
            return false;
        }
        return true;
    }

    /**
     * Splits the header on ';' and returns the value of the first trimmed pair named
     * kedou_web_session, or null if there is none. An empty value gives "", which no session key
     * matches, so allowed rejects it.
     */
    private static String tokenOf(String cookieHeader) {
        if (StrUtil.isBlank(cookieHeader)) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            String p = part.trim();
            if (p.startsWith(COOKIE_NAME + "=")) {
                return p.substring(COOKIE_NAME.length() + 1);
            }
        }
        return null;
    }
}
