/*
 * One work in a user-page list, with its index, text fields, play link and parse state. Lombok
 * generates chaining accessors.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端个人主页列表的一个作品
 */
@Data
@Accessors(chain = true)
public class WebUserPageItemVO {
    private Integer index;
    private String title;
    private String author;
    private String duration;
    private String createTime;
    private String playUrl;
    private String parseState;
}
