/*
 * Quality levels and non-video resource kinds with display text in description; video levels run
 * from the highest, Q8K, down to Q240P.
 */
package com.obdavex.common.enums;

import lombok.Getter;

/**
 * 清晰度/资源类型。顺序有意义：视频清晰度在 QDEFAULT 之前，MP3、IMG、MARKDOWN 在其后。
 */
@Getter
public enum VideoQualityEnum {
    Q8K("8K"),
    Q4K("4K"),
    Q2K("2K"),
    Q1080P("1080P"),
    Q720P("720P"),
    Q480P("480P"),
    Q360P("360P"),
    Q240P("240P"),
    QDEFAULT("默认"),
    MP3("音频"),
    IMG("图片"),
    MARKDOWN("文本");

    private final String description;

    VideoQualityEnum(String description) {
        this.description = description;
    }
}
