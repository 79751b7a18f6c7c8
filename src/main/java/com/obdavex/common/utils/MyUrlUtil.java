/*
 * URL helpers: the origin of a link, resolving page-relative addresses, and picking the first link
 * out of pasted share text.
 */
package com.obdavex.common.utils;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import java.net.URL;

/**
 * 链接工具
 */
public class MyUrlUtil {

    /** 分享文案里的链接，到空白、引号或中文标点为止 */
    private static final String URL_PATTERN = "https?://[^\\s\"'<>，。；！？、（）【】“”]+";

    /**
     * scheme + host（+ 端口），例如 https://www.example.com；解析不了时为空串
     */
    public static String getHostUrl(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 页面里的相对地址 → 绝对地址；本来就是绝对地址的原样返回
     */
    public static String transToSrcUrl(String pageUrl, String relative) {
        if (StrUtil.isBlank(relative) || ReUtil.isMatch("(?i)^(https?|data|blob):.*", relative)) {
            return relative;
        }
        return URLUtil.completeUrl(pageUrl, relative);
    }

    /**
     * 粘贴的分享文案中的第一个 http(s) 链接；没有时为空串
     */
    public static String extractUrl(String text) {
        return StrUtil.nullToEmpty(ReUtil.getGroup0(URL_PATTERN, StrUtil.nullToEmpty(text)));
    }
}
