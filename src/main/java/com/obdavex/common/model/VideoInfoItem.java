/*
 * One downloadable variant: quality enum and display label, media URL, file extension, and the
 * content itself for text resources.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.VideoQualityEnum;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 一个可下载的格式/资源
 */
@Data
@Accessors(chain = true)
public class VideoInfoItem {
    private String displayQuality;
    private VideoQualityEnum videoQualityEnum;
    /** 媒体下载地址 */
    private String baseUrl;
    private String fileExt;
    /** 文本资源的内容（MARKDOWN） */
    private String textContent;
}
