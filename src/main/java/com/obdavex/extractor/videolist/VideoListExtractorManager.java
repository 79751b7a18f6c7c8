/*
 * Resolves list extractors by URL. One shared generic instance serves every http(s) URL, either
 * directly or through its HTTP list extractor, and both are created once when the class loads. Any
 * other URL yields null or an empty match.
 */
package com.obdavex.extractor.videolist;

import com.obdavex.extractor.extract.GenericExtractor;

/**
 * 主页/列表提取器登记处。这里只登记一个通用提取器，服务任意 http(s) 页面。
 */
public class VideoListExtractorManager {

    private static final GenericExtractor GENERIC = new GenericExtractor();
    private static final VideoListExtractor GENERIC_HTTP = GENERIC.httpListExtractor();

    private VideoListExtractorManager() {
    }

    /**
     * 匹配 url 的列表提取器（同时是 BrowserFilterExtractor，供浏览器抓取列表）；没有时为 null。
     */
    public static VideoListExtractor getExtractor(String url) {
        return GenericExtractor.isHttpUrl(url) ? GENERIC : null;
    }

    /**
     * 匹配 url 的普通（HTTP）与浏览器列表提取器；不支持时两者都为 null，结果本身不为 null。
     */
    public static MatchVideoListExtractor getMatchExtractor(String url) {
        if (!GenericExtractor.isHttpUrl(url)) {
            return new MatchVideoListExtractor();
        }
        // The normal slot gets the HTTP list extractor, and the browser slot gets the generic
        // instance itself.
        return new MatchVideoListExtractor(GENERIC_HTTP, GENERIC);
    }
}
