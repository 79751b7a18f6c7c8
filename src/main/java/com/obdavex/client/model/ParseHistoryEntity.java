/*
 * Plain data holder for one parse-history record, with Lombok getters, setters, equals and
 * hashCode generated from all fields.
 */
package com.obdavex.client.model;

import lombok.Data;

/**
 * 一条解析历史；时间均为 yyyy-MM-dd HH:mm:ss 字符串。
 */
@Data
public class ParseHistoryEntity {
    private Long id;
    private String siteName;
    private String vid;
    private String videoUrl;
    private String title;
    private String author;
    private String parseStartTime;
    private String parseEndTime;
    private String parseResult;
    /** 空表示未下载 */
    private String downloadStatus;
    private String downloadQuality;
    private String downloadFinishTime;
}
