/*
 * Contract for turning one VideoInfo's URL into downloadable items; getVideoHostEnum names the
 * site an implementation serves.
 */
package com.obdavex.extractor.extract;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoInfo;

/**
 * 单个视频的提取器
 */
public interface DownloadExtractor {

    VideoHostEnum getVideoHostEnum();

    /**
     * 按 videoInfo 的 url（以及已有的 page、networkFilterItem）填入可下载的条目；没有找到媒体时条目为空。
     */
    void extract(VideoInfo videoInfo) throws Exception;
}
