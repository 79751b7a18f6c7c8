/*
 * Options for one parse request from the web page. It has no chaining accessors. Boolean fields
 * are boxed, so an option the page leaves out arrives as null instead of false.
 */
package com.obdavex.web.model;

import lombok.Data;

/**
 * 网页端解析请求的选项（链接另行传递）
 */
@Data
public class WebParseRequestVO {
    private String newTitle;
    private String type;
    private String language;
    private String cookie;
    private String destDir;
    private String ytdlpParam;
    private String author;
    private Boolean selectQuality;
    private Boolean downloadYoutubeVR;
    private Boolean mustFileMerge;
    private Boolean bilibiliUseNotEncrytLink;
    private Boolean notUseCookie;
    private Boolean useFFmpeg;
}
