/*
 * Lombok data holder with chained setters for one saved user-page extraction history entry: the
 * page address, its labels and remark, usage timestamps and the item count last seen.
 */
package com.obdavex.kedo.history;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 一条个人主页/播放列表提取历史（JSON 持久化）
 */
@Data
@Accessors(chain = true)
public class UserPageExtractHistoryRecord {
    private String url;
    private String title;
    private String type;
    /** VideoHostEnum.name() */
    private String host;
    private String remark;
    private Date createTime;
    private Date lastUsedTime;
    /** 最新一条作品的时间 */
    private Date lastItemUpdateTime;
    private Integer lastItemCount;
}
