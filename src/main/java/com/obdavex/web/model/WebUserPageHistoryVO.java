/*
 * One saved user-page extraction as shown in the history list, with its timestamps and the item
 * count from the last update.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端的一条个人主页提取历史
 */
@Data
@Accessors(chain = true)
public class WebUserPageHistoryVO {
    private String url;
    private String title;
    private String type;
    private String host;
    private String remark;
    private String createTime;
    private String lastUsedTime;
    private String lastItemUpdateTime;
    private Integer lastItemCount;
}
