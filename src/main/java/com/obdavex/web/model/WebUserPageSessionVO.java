/*
 * The full state of one user-page extraction sent to the web page. It holds the status and paging
 * flags, the built-in browser's open, collapsed and auto flags with its URL, and the list of
 * extracted items.
 */
package com.obdavex.web.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端的个人主页提取会话；状态为 QUEUED/EXTRACTING/LOADING_MORE/SUCCESS/FAIL/CANCELLED
 */
@Data
@Accessors(chain = true)
public class WebUserPageSessionVO {
    private String id;
    private String url;
    private String title;
    private String host;
    private String type;
    private String status;
    private String statusText;
    private String message;
    private boolean hasMore;
    private boolean loadingMore;
    private int maxCount;
    /**
     * A separate counter, kept as its own field alongside the items list.
     */
    private int itemCount;
    private String extractMethod;
    private boolean browserOpen;
    private boolean browserOpening;
    private boolean browserCollapsed;
    private boolean browserAuto;
    private String browserUrl;
    private List<WebUserPageItemVO> items;
}
