/*
 * One site's host, label and cookie text as shown on the web page. Lombok generates chaining
 * accessors.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端的一个站点 Cookie
 */
@Data
@Accessors(chain = true)
public class WebCookieItemVO {
    private String host;
    private String label;
    private String content;
}
