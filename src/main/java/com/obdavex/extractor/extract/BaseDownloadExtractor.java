/*
 * Shared HTTP plumbing for extractors. requestHeaders builds browser-like headers plus the cookie
 * of whichever site owns the URL. get sends the request and turns error statuses into exceptions.
 * getPage chains the two to return the body as text. Subclasses supply getVideoHostEnum, which
 * serves as the fallback site when no site's main URL matches.
 */
package com.obdavex.extractor.extract;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.exceptions.NeedCookieException;
import com.obdavex.common.utils.HttpHeaderUtil;
import com.obdavex.extractor.cookie.CookieManagerHelper;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 提取器的公共部分：页面标题、带站点 Cookie 的请求
 */
public abstract class BaseDownloadExtractor implements DownloadExtractor {

    /** 第 1 组是页面 &lt;title&gt; 的文字 */
    public static final Pattern publicGetTitlePattern = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");

    /**
     * Passed to hutool's timeout, which covers both connecting and reading: 20 seconds.
     */
    private static final int TIMEOUT_MS = 20_000;

    /**
     * 请求 url 时带的头：浏览器式的默认头，加上链接所属站点保存的 Cookie。
     * 主机是某个站点主页（mainUrl）的主机或其子域名时属于该站点，否则用提取器自己的站点。
     */
    protected Map<String, String> requestHeaders(String url) {
        Map<String, String> headers = HttpHeaderUtil.getDefaultHeaderMap(url);
        String host = URLUtil.url(url).getHost();
        VideoHostEnum site = Arrays.stream(VideoHostEnum.values())
                .filter(e -> StrUtil.isNotBlank(e.getMainUrl()))
                .filter(e -> {
                    String domain = StrUtil.removePrefix(URLUtil.url(e.getMainUrl()).getHost(), "www.");
                    return host.equals(domain) || host.endsWith("." + domain);
                })
                .findFirst().orElse(getVideoHostEnum());
        String cookie = CookieManagerHelper.getCookie(site);
        if (StrUtil.isNotBlank(cookie)) {
            headers.put("Cookie", cookie);
        }
        return headers;
    }

    /**
     * GET 请求，跟随跳转，响应体留给调用方读（用完要 close）。401/403 抛 NeedCookieException，其他错误状态抛 IllegalStateException。
     */
    protected HttpResponse get(String url, Map<String, String> headers) {
        HttpResponse response = HttpRequest.get(url)
                .headerMap(headers, true)
                .setFollowRedirects(true)
                .timeout(TIMEOUT_MS)
                .executeAsync();
        int status = response.getStatus();
        // 401 and 403 get their own exception type so callers can tell "needs login cookie" apart
        // from other failures. The response is closed before throwing because the caller never
        // receives it.
        if (status == 401 || status == 403) {
            response.close();
            throw new NeedCookieException("该页面需要登录 Cookie（HTTP " + status + "）");
        }
        if (status >= 400) {
            response.close();
            throw new IllegalStateException("请求失败（HTTP " + status + "）：" + url);
        }
        return response;
    }

    /**
     * 页面文本
     */
    protected String getPage(String url) {
        // try-with-resources closes the response once body() has read it.
        try (HttpResponse response = get(url, requestHeaders(url))) {
            return response.body();
        }
    }
}
