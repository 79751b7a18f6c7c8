package com.obdavex.common.model;

import lombok.Data;

/**
 * 监控回调里的任务参数
 */
@Data
public class VideoListMonitorUrlParseParam {
    /** 必须是 "videoList" */
    private String businessType;
    /** 监控分组/标题，用作目录名和标题前缀 */
    private String newTitle;
}
