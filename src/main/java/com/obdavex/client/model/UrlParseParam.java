/*
 * Options for parsing one link, filled by the caller and read by DownloadService, which also
 * writes the parsed result back into videoInfo.
 */
package com.obdavex.client.model;

import com.obdavex.common.model.VideoInfo;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 解析并下载一个链接的请求参数
 */
@Data
@Accessors(chain = true)
public class UrlParseParam {
    private String url;
    private String newTitle;
    /** single（默认）、public、playback、&append=shortvideo */
    private String type = "single";
    private String language = "cn";
    private String cookie;
    private String destDir;
    private String ytdlpParam;
    private String author;
    private boolean selectQuality;
    private boolean downloadYoutubeVR;
    private boolean mustFileMerge;
    private boolean bilibiliUseNotEncrytLink;
    private boolean notUseCookie;
    private boolean useFFmpeg;
    /** 静默：网页端、监控回调、历史记录发起的解析，不弹桌面对话框 */
    private boolean silent;
    private boolean batch;
    private String groupName;
    /** 列表中的序号 */
    private Integer index;
    /** 最多提取条数，Integer.MAX_VALUE 为不限 */
    private int maxCount;
    /**
     * When set, extractVideo updates the history record with this id; if no record has it, a new
     * record with a fresh id is written instead.
     */
    private Long parseHistoryId;
    /** 解析得到的视频信息 */
    private VideoInfo videoInfo;

    /**
     * 是否跳过桌面端的确认对话框（如“是否使用内置浏览器”）：静默解析时跳过。
     */
    public boolean skipDesktopDialog() {
        return silent;
    }
}
