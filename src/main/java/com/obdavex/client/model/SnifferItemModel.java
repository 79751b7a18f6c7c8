/*
 * Holds one captured media request with its headers and response body; the chained setters return
 * the same object, so all fields can be set in one expression.
 */
package com.obdavex.client.model;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 浏览器嗅探到的一个媒体请求
 */
@Data
@Accessors(chain = true)
public class SnifferItemModel {
    private String host;
    private String url;
    private Map<String, String> requestHeaders;
    private String mediaType;
    private String responseBody;
}
