/*
 * One parsed video or resource with its downloadable variants and the chosen one; the variant list
 * and the download config start non-null.
 */
package com.obdavex.common.model;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import com.obdavex.common.browser.model.NetworkFilterItem;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个解析出的视频或资源
 */
@Data
@Accessors(chain = true)
public class VideoInfo {
    private String url;
    private String title;
    private String author;
    private String vid;
    /** 站点，VideoHostEnum 的 name() */
    private String videoHostEnum;
    /** 页面内容 */
    private String page;
    private NetworkFilterItem networkFilterItem;
    private List<VideoInfoItem> videoInfoItemList = new ArrayList<>();
    private VideoInfoItem selectedVideoInfoItem;
    private DownloadConfig downloadConfig = new DownloadConfig();

    /**
     * False for both a null list and an empty list.
     */
    public boolean hasItem() {
        return CollUtil.isNotEmpty(videoInfoItemList);
    }

    /**
     * 显示用标题：标题为空时用 url
     */
    public String getDisplayTitle() {
        // A title of whitespace only also falls back to url, which may itself be null.
        return StrUtil.isNotBlank(title) ? title : url;
    }
}
