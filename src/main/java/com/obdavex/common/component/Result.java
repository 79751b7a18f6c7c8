package com.obdavex.common.component;

import lombok.Data;

/**
 * 用户服务接口的返回封装 {code, message, data, success}
 */
@Data
public class Result<T> {
    /**
     * success is stored as received and is not derived from code.
     */
    private int code;
    private String message;
    private T data;
    private boolean success;
}
