/*
 * Account details shown by the web page. Lombok generates the accessors, and chain = true makes
 * each setter return this.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端的账户信息
 */
@Data
@Accessors(chain = true)
public class WebAccountVO {
    private boolean loggedIn;
    private String message;
    private String username;
    private Integer userLevel;
    private String vipExpireTime;
    private Integer todayScore;
    private Integer shareScore;
}
