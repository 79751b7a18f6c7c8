/*
 * List-monitor callback settings together with the running flag and help text shown on the web
 * page. Lombok generates chaining accessors.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端的列表监控回调设置
 */
@Data
@Accessors(chain = true)
public class WebMonitorSettingsVO {
    private Boolean enabled;
    private String host;
    private Integer port;
    private String callbackPath;
    private String callbackUrl;
    private String callbackSecret;
    private String authHeader;
    private Boolean autoDownload;
    private Boolean running;
    private String help;
}
