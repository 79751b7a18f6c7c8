package com.obdavex.common.browser.model;

import lombok.Data;

/**
 * 过滤器捕获到的一个响应
 */
@Data
public class NetworkFilterItem {
    /**
     * The response URL. networkFilter sets every field, and mimeType is "" when the response has
     * none.
     */
    private String url;
    /** 请求头原文（每行 name: value），没有则为 null */
    private String headers;
    /** 响应的 Content-Type */
    private String mimeType;
    /** 响应体文本 */
    private String data;
}
