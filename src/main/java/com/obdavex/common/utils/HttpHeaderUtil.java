/*
 * Turns captured header text into an ordered map, filters such a map by name, and builds default
 * browser-like request headers with a Referer taken from the page's origin.
 */
package com.obdavex.common.utils;

import cn.hutool.core.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求头工具
 */
public class HttpHeaderUtil {

    /**
     * 抓到的请求头（NetworkFilterItem.headers："Name: value" 逐行的原始文本）→ 可修改的 Map
     */
    public static Map<String, String> parseHeader(Object headers) {
        Map<String, String> result = new LinkedHashMap<>();
        if (headers != null) {
            for (String line : StrUtil.splitTrim(headers.toString(), '\n')) {
                // The search starts at index 1, so a pseudo-header line such as ":authority: h"
                // keeps its leading colon in the name; lines with no later colon are dropped, and
                // a repeated name keeps its last value.
                int idx = line.indexOf(':', 1);
                if (idx > 0) {
                    result.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
                }
            }
        }
        return result;
    }

    /**
     * 只保留 keep 里列出的头（名字大小写按原样比较，调用方两种写法都会传）
     */
    public static Map<String, String> filterHeaders(Map<String, String> headers, List<String> keep) {
        Map<String, String> result = new LinkedHashMap<>();
        headers.forEach((k, v) -> {
            if (keep.contains(k)) {
                result.put(k, v);
            }
        });
        return result;
    }

    /**
     * 像浏览器一样的默认请求头
     */
    public static Map<String, String> getDefaultHeaderMap(String url) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", UserAgentUtil.edgeUserAgent);
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        headers.put("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
        String host = MyUrlUtil.getHostUrl(url);
        if (StrUtil.isNotBlank(host)) {
            headers.put("Referer", host + "/");
        }
        return headers;
    }
}
