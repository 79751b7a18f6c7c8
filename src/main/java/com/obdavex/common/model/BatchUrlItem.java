/*
 * One row of a batch list, holding only its URL, with chained setters.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 批量下载列表中的一行
 */
@Data
@Accessors(chain = true)
public class BatchUrlItem {
    private String url;
}
