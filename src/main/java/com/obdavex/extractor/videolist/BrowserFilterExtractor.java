package com.obdavex.extractor.videolist;

import com.obdavex.common.browser.model.NetworkFilterRequest;

/**
 * 需要在内置浏览器里抓取响应的提取器：给出浏览器网络过滤器要捕获的响应
 */
public interface BrowserFilterExtractor {

    /**
     * 每次返回新的请求对象，调用方会再修改它
     */
    NetworkFilterRequest getNetworkFilterRequest(String url);
}
