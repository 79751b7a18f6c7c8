package com.obdavex.common.browser.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Blank pattern strings count as not given. With none given, every response not skipped by
 * urlPassPattern matches.
 */
@Data
@Accessors(chain = true)
public class NetworkFilterRequest {
    /** 要加载的页面 */
    private String url;
    /** 响应 URL 必须匹配的正则 */
    private String urlFilterPattern;
    /** 响应体必须匹配的正则 */
    private String bodyPattern;
    /** 要忽略的 URL 正则 */
    private String urlPassPattern;
    /** 资源/MIME 类型正则 */
    private String resourceTypePattern;
    /** true：任一模式匹配即可；false：全部模式都要匹配 */
    private boolean anyMatch;
    private String userAgent;
}
