// Stand-in for JxBrowser's com.teamdev.jxbrowser.cookie.CookieStore (embedded Chromium SDK, not available here); reads HtmlUnit's CookieManager.
package com.teamdev.jxbrowser.cookie;

import org.htmlunit.WebClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * 浏览器的 Cookie
 */
public final class CookieStore {

    private final WebClient client;

    public CookieStore(WebClient client) {
        this.client = client;
    }

    /**
     * 请求这个地址时会带上的 Cookie
     */
    public List<Cookie> cookies(String url) {
        try {
            // Reading is all this stub offers; JxBrowser's store also sets and deletes cookies.
            return client.getCookies(new URL(url)).stream()
                    .map(c -> new Cookie(c.getName(), c.getValue(), c.getDomain(), c.getPath(),
                            c.getExpires() == null ? 0 : c.getExpires().getTime() / 1000, c.isSecure(), c.isHttpOnly()))
                    .toList();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("bad url: " + url, e);
        }
    }
}
