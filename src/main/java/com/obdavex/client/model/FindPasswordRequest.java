/*
 * Carries the username, new password and verification code, with chainable Lombok setters.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 找回密码请求
 */
@Data
@Accessors(chain = true)
public class FindPasswordRequest {
    private String username;
    private String newPassword;
    private String verCode;
}
