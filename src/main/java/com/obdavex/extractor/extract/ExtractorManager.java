/*
 * Picks an extractor with only a regex check on the URL. Any http(s) URL gets the one shared
 * GenericExtractor instance, and anything else gets null.
 */
package com.obdavex.extractor.extract;

import com.obdavex.common.enums.VideoHostEnum;

import java.util.List;

/**
 * 单个视频的提取器登记处。这里只登记一个通用提取器，服务任意 http(s) 链接。
 */
public class ExtractorManager {

    private static final GenericExtractor GENERIC = new GenericExtractor();

    private ExtractorManager() {
    }

    /**
     * 能提取 url 的提取器；没有时为 null。不发请求，可在界面线程里逐个链接调用。
     */
    public static DownloadExtractor getExtractor(String url) {
        return GenericExtractor.isHttpUrl(url) ? GENERIC : null;
    }

    /**
     * 有提取器的站点，按显示顺序
     */
    public static List<VideoHostEnum> supportedHosts() {
        // The list is immutable and holds just the generic site.
        return List.of(GENERIC.getVideoHostEnum());
    }
}
