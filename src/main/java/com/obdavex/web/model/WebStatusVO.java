/*
 * Web server state for the page: whether it runs and is enabled, its host and port, whether LAN
 * access is on, and the local and LAN URLs. Lombok generates chaining accessors.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端服务状态
 */
@Data
@Accessors(chain = true)
public class WebStatusVO {
    private boolean running;
    private boolean enabled;
    private String host;
    private int port;
    private boolean lanAccess;
    private String url;
    private String lanUrl;
}
