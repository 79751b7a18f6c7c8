/*
 * One row of the web download list. It holds the display strings (status, size, progress, time),
 * links and file path. Lombok generates chaining accessors.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端下载列表的一行
 */
@Data
@Accessors(chain = true)
public class WebDownloadItemVO {
    private Integer id;
    /**
     * Primitive, so it defaults to 0 when unset, unlike the nullable id.
     */
    private int rowIndex;
    private String title;
    private String author;
    private String status;
    private String statusCode;
    private String quality;
    private String mediaType;
    private String size;
    private String progress;
    private String createTime;
    private String url;
    private String downloadUrl;
    private String filePath;
    private String host;
    private String vid;
    private String errorMessage;
}
