/*
 * Turns captured JSON network responses into table rows for crawling. The filter request asks the
 * browser for JSON resources. Each captured body is parsed and searched depth-first for the first
 * non-empty array whose first element is an object. Every object in that array becomes a row, and
 * its "id" is copied to "ID" when "ID" is absent.
 */
package com.obdavex.extractor.spider;

import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import lombok.extern.slf4j.Slf4j;

import java.util.List;

/**
 * 通用爬取：捕获页面分页时请求的 JSON 响应，响应里第一个对象数组的每个对象是一行，"id" 作为去重的 "ID"。
 * 网页本身（HTML）的行由自动化按选择器抓取，这里不重复。
 */
@Slf4j
public class JsonSpiderContentExtractor implements SpiderContentExtractor {

    @Override
    public NetworkFilterRequest getNetworkFilterRequest(String startUrl) {
        // 不给 url：页面由面板自己打开
        return new NetworkFilterRequest().setResourceTypePattern("(?i)json");
    }

    @Override
    public List<JSONObject> extractContent(String startUrl, NetworkFilterItem item) {
        try {
            // Example: {"code":0,"data":{"list":[{"id":7}]}} skips "code", descends into "data"
            // and returns "list", giving one row whose ID is "7".
            JSONArray rows = firstObjectArray(JSONUtil.parse(item.getData()));
            if (rows == null) {
                return null;
            }
            List<JSONObject> list = rows.toList(JSONObject.class);
            list.forEach(row -> row.putIfAbsent("ID", row.getStr("id")));
            return list;
        } catch (Exception e) {
            log.warn("not json rows: {}", item.getUrl(), e);
            return null;
        }
    }

    private static JSONArray firstObjectArray(Object json) {
        if (json instanceof JSONArray array) {
            // A top-level array whose first element is not an object ends the search with null,
            // and its elements are not searched.
            return !array.isEmpty() && array.get(0) instanceof JSONObject ? array : null;
        }
        if (json instanceof JSONObject object) {
            for (Object value : object.values()) {
                // Only JSON values are searched; a nested array that yields null lets the loop go
                // on to the next value.
                JSONArray found = value instanceof JSON ? firstObjectArray(value) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
