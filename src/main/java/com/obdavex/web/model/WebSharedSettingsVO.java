/*
 * Download and interface settings edited from the web page. Lombok generates chaining accessors.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端的下载设置；为 null 的项不修改
 */
@Data
@Accessors(chain = true)
public class WebSharedSettingsVO {
    /**
     * Boxed types throughout are what allow null to stand for "keep the current value". With
     * primitive fields a setting could not be left out, since it would arrive as false or 0.
     */
    private Boolean autoCheckUpdate;
    private Integer languageSelected;
    private Integer downloadConcurrent;
    private Integer downloadQuality;
    private Integer downloadSpeedLimitSelected;
    private Integer downloadMaxLimitTask;
    private Integer themeIndex;
    private String theme;
    private Boolean audioOpen;
    private Boolean defaultDownloadCover;
    private Boolean defaultDownloadImg;
    private Boolean defaultDownloadAudio;
    private Boolean defaultDownloadText;
    private Boolean defaultDownloadVideo;
    private Boolean useNewFileNameSanitize;
    private String saveFilePath;
    private String tempFileDir;
    private Boolean audioFirst;
    private Boolean allDownloadOneDir;
    private Boolean batchUseSingleExtractTitle;
    private Integer extractTypeSelect;
    private Boolean browserExtractSuccessAutoClose;
    private Boolean browserExtractAutoPop;
    private Boolean tsMergeFailAutoFileMerge;
    private Integer fontSize;
    private Integer visitBackendUrlSelect;
    private Boolean tencentLocalExtract;
    private Boolean messageNotify;
    private String fileNameFormat;
    private String filePathFormat;
    private Boolean openFileNameFormat;
    private Boolean openFilePathFormat;
    private Boolean autoRetryExtract;
    private String preferCodec;
    private Boolean monitorStatusColorful;
    private Boolean m3u8UseNM3u8DL;
    private Boolean aiyoutenPreferUseNm3u8Dl;
    private Boolean youtubePreferUseYtDlp;
    private Boolean xiaohongshuUseNewParser;
}
