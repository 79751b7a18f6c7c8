/*
 * A parse job as shown on the web page, with its status code, readable status text, message and
 * three timestamps. Lombok generates chaining accessors.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端解析任务；状态为 QUEUED/PARSING/SUCCESS/FAIL/CANCELLED，时间为 yyyy-MM-dd HH:mm:ss 或空
 */
@Data
@Accessors(chain = true)
public class WebParseJobVO {
    private String id;
    private String url;
    private String newTitle;
    private String type;
    private String language;
    private String status;
    private String statusText;
    private String message;
    private String createTime;
    private String startTime;
    private String finishTime;
}
