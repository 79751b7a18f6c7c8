package com.obdavex.common.browser.model;

import lombok.Data;

/**
 * Filled by BrowserInstance.getCookie. cookie is "" when there are no cookies, and page is ""
 * without a main frame.
 */
@Data
public class GetResponse {
    /** Cookie 头格式 k=v; k2=v2，没有则为空 */
    private String cookie;
    /** Netscape cookies.txt 格式 */
    private String netscapeCookie;
    /** 当前渲染后的 HTML */
    private String page;
}
