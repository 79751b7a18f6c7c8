/*
 * Contract for list-page extractors: identify the host and the list id from a URL, then fetch
 * pages one at a time into a shared VideoList.
 */
package com.obdavex.extractor.videolist;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoList;

/**
 * 主页/列表页的提取器
 */
public interface VideoListExtractor {

    VideoHostEnum getVideoHostEnum();

    String extractId(String url);

    /**
     * 取下一页：videoList.page 有内容时解析它（浏览器抓到的响应体）并清空，否则请求 startCursor 所指的页
     * （"0" 或空为第一页，即 videoList.url）。新条目追加到 videoListItemList，并更新 startCursor、hasMore。
     */
    void extractMoreVideoList(VideoList videoList) throws Exception;
}
