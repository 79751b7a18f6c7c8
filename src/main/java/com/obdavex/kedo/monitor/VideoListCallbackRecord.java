/*
 * Lombok data holder with chained setters for one received list-monitor callback entry. It keeps
 * the raw callback time string beside the parsed dates, the new-item and update flags, and the
 * parse outcome with its message.
 */
package com.obdavex.kedo.monitor;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 一条列表监控回调记录（每个回调条目一条，JSON 持久化）
 */
@Data
@Accessors(chain = true)
public class VideoListCallbackRecord {
    private String id;
    private String taskId;
    /** 回调里的原始时间字符串 */
    private String callbackTime;
    private Boolean update;
    private String host;
    private String monitorTitle;
    private String title;
    private String playUrl;
    private String author;
    private Date videoCreateTime;
    private Date receivedTime;
    private Boolean newItem;
    private String resultMessage;
    private VideoListCallbackParseStatus parseStatus;
    private String parseMessage;
}
