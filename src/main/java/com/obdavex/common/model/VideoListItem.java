/*
 * One video of a profile or collection; index, duration and newData are boxed so absent JSON
 * values stay null, and the creation time exists both as a Date and as raw text.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Date;

/**
 * 主页/合集里的一个视频
 */
@Data
@Accessors(chain = true)
public class VideoListItem {
    private Integer index;
    private String title;
    private String author;
    private String playUrl;
    private Date createTime;
    private String createTimeStr;
    /** 时长（秒） */
    private Integer duration;
    /** 监控回调里标记的新视频 */
    private Boolean newData;
}
