/*
 * One list-monitor callback record as sent to the web page. Lombok generates chaining accessors.
 * The Boolean fields can be null when a value is unknown.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端的一条监控回调记录
 */
@Data
@Accessors(chain = true)
public class WebMonitorHistoryVO {
    private String id;
    private String taskId;
    private String callbackTime;
    private Boolean update;
    private String host;
    private String monitorTitle;
    private String title;
    private String playUrl;
    private String author;
    private String videoCreateTime;
    private String receivedTime;
    private Boolean newItem;
    private String resultMessage;
    private String parseStatus;
    private String parseMessage;
}
