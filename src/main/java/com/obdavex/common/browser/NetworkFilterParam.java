package com.obdavex.common.browser;

import lombok.Data;

/**
 * networkFilter 返回的句柄：id 标识已安装的过滤器，closeNetworkFilter 凭它移除；destUrl 是加载后（含跳转）到达的地址
 */
@Data
public class NetworkFilterParam {
    /**
     * 32 hex characters, without dashes.
     */
    private String id;
    private String destUrl;
}
