/*
 * Holds one flag and a restore call that, when the flag is set, only clears it and logs.
 */
package com.obdavex.client.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统代理嗅探。本程序里没有地方开启它、也不改系统代理，这里只保留退出时调用的还原。
 */
public final class SnifferService {

    private static final Logger log = LoggerFactory.getLogger(SnifferService.class);

    /** 嗅探开启时是否改过系统代理；没有开启入口，所以一直为 false。 */
    private static volatile boolean systemProxyChanged;

    private SnifferService() {
    }

    /** 还原被嗅探改过的系统代理；没改过时什么也不做。 */
    public static synchronized void resetSystemProxy() {
        if (!systemProxyChanged) {
            return;
        }
        // Clearing the flag first makes any second call return early.
        systemProxyChanged = false;
        log.info("system proxy reset");
    }
}
