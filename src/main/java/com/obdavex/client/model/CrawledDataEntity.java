package com.obdavex.client.model;

import lombok.Data;

/**
 * 爬取结果表的一行，按 (host, vid) 归组；dataJson 是以列名为键的 JSON 对象。
 */
@Data
public class CrawledDataEntity {
    private String host;
    private String vid;
    private String serialNumber;
    /** yyyy-MM-dd HH:mm:ss */
    private String crawlTime;
    /**
     * Column names are the JSON keys, so one row can carry any set of columns.
     */
    private String dataJson;
}
