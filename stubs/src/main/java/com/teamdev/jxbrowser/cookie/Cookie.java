// Stand-in for JxBrowser's com.teamdev.jxbrowser.cookie.Cookie (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.cookie;

/**
 * 一个 Cookie；expirationTime 为过期时间（秒），会话 Cookie 为 0
 */
public record Cookie(String name, String value, String domain, String path, long expirationTime,
                     boolean isSecure, boolean isHttpOnly) {
}
