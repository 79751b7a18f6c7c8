/*
 * A request to download entries from a user-page list, either all of them or the ones given by
 * 1-based indexes, with per-download options.
 */
package com.obdavex.web.model;

import java.util.List;

import lombok.Data;

/**
 * 网页端个人主页列表的下载请求；indexes 为从 1 开始的序号
 */
@Data
public class WebUserPageDownloadRequestVO {
    /**
     * Boxed, so null can be told apart from an explicit false.
     */
    private Boolean all;
    private List<Integer> indexes;
    private String type;
    private String language;
    private Boolean addIndex;
    private Boolean downloadYoutubeVR;
    private Boolean mustFileMerge;
    private Boolean useFFmpeg;
    private String destDir;
}
