/*
 * Filter and page window read by ParseHistoryService; a negative offset counts as zero, and a
 * pageSize of zero or less means no limit.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 解析历史分页查询条件；时间为 yyyy-MM-dd HH:mm:ss，不按时间过滤时为空。
 */
@Data
@Accessors(chain = true)
public class ParseHistoryQuery {
    private String keyword;
    private int offset;
    private int pageSize;
    private String startTime;
    private String endTime;
}
