/*
 * Unchecked exception that carries the site whose extraction needs a login cookie, with a message
 * built from that site's description.
 */
package com.obdavex.client.exceptions;

import com.obdavex.common.enums.VideoHostEnum;

import lombok.Getter;

/**
 * 提取时该站点需要登录 Cookie。
 */
@Getter
public class NeedLoginException extends RuntimeException {

    /** 需要 Cookie 的站点，可能为 null */
    private final VideoHostEnum videoHostEnum;

    public NeedLoginException(VideoHostEnum videoHostEnum) {
        // A null site yields just the bare suffix; otherwise the description and a space are put
        // in front of it.
        super((videoHostEnum == null ? "" : videoHostEnum.getDesc() + " ") + "需要 Cookie");
        this.videoHostEnum = videoHostEnum;
    }
}
