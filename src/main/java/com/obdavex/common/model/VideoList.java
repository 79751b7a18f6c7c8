/*
 * A profile or collection page with its items and paging state; the item list starts empty.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.VideoHostEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个主页或合集：条目以及“加载更多”用的分页状态
 */
@Data
@Accessors(chain = true)
public class VideoList {
    private String id;
    private String url;
    private String title;
    private VideoHostEnum videoHostEnum;
    private List<VideoListItem> videoListItemList = new ArrayList<>();
    /**
     * Boxed, so an unset value stays null and is distinct from false.
     */
    private Boolean hasMore;
    /** 分页游标，"0" 表示从头开始 */
    private String startCursor;
    private boolean useBrowser;
    private boolean canDirectDownload;
    /** 页面内容 */
    private String page;
    private int maxCount;
}
