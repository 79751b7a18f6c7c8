/*
 * Holds the token returned by login or token refresh, with Lombok accessors.
 */
package com.obdavex.client.model;

import lombok.Data;

/**
 * 登录/刷新令牌的返回
 */
@Data
public class AuthenticationResponse {
    private String token;
}
