/*
 * Account fields with generated accessors; the counters are boxed Integers, so each one may be
 * null when unset.
 */
package com.obdavex.client.model;

import lombok.Data;

/**
 * 账户信息
 */
@Data
public class UserInfo {
    private String username;
    private Integer userLevel;
    private String vipExpireTime;
    private Integer todayScore;
    private Integer shareScore;
}
