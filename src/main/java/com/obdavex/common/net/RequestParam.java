/*
 * Chainable holder of a URL and its request headers; headers starts as an empty mutable map, so
 * callers can put entries at once.
 */
package com.obdavex.common.net;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 一次 HTTP 请求的参数
 */
@Data
@Accessors(chain = true)
public class RequestParam {

    private String url;

    private Map<String, String> headers = new HashMap<>();

    public static RequestParam newInstance(String url) {
        return new RequestParam().setUrl(url);
    }
}
