package com.obdavex.common.model;

import lombok.Data;

import java.util.Map;

/**
 * 一个下载项的下载设置
 */
@Data
public class DownloadConfig {
    /** 保存目录，为空时用设置里的保存目录 */
    private String destDir;
    /** 下载子目录 */
    private String groupName;
    /** 下载时带上的请求头 */
    private Map<String, String> headers;
    /** 文件合并：播放列表的分片首尾相接，不用 ffmpeg 合成 */
    private boolean mustFileMerge;
}
