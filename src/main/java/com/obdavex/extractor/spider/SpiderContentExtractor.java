/*
 * Contract for turning captured browser responses into rows. The filter request chooses which
 * responses are captured, and each captured item is converted separately.
 */
package com.obdavex.extractor.spider;

import cn.hutool.json.JSONObject;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;

import java.util.List;

/**
 * 爬取：浏览器捕获分页的响应，把每个响应变成表格行
 */
public interface SpiderContentExtractor {

    NetworkFilterRequest getNetworkFilterRequest(String startUrl);

    /**
     * 一个响应里的行，可为 null；行里的 "ID" 用于去重
     */
    List<JSONObject> extractContent(String startUrl, NetworkFilterItem item);
}
