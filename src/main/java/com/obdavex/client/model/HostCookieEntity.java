package com.obdavex.client.model;

import lombok.Data;

/**
 * 某站点保存的 Cookie；host 为 VideoHostEnum 名或自定义站点名。
 */
@Data
public class HostCookieEntity {
    private String host;
    private String content;
}
