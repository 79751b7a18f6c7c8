/*
 * Keeps one eagerly created proxy service shared through getInstance; stopping it clears the
 * volatile running flag under the instance lock and logs the stop.
 */
package com.obdavex.client.channels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频号本地代理。本程序里没有地方启动它，这里只保留退出时调用的 shutdown。
 */
public class ChannelsProxyService {

    private static final Logger log = LoggerFactory.getLogger(ChannelsProxyService.class);
    private static final ChannelsProxyService INSTANCE = new ChannelsProxyService();

    /** 代理是否在运行；没有启动入口，所以一直为 false。 */
    private volatile boolean running;

    private ChannelsProxyService() {
    }

    public static ChannelsProxyService getInstance() {
        return INSTANCE;
    }

    /** 停止代理；没在运行时什么也不做，可重复调用。 */
    public synchronized void shutdown() {
        // The check and the clear both run inside the synchronized method, so two concurrent
        // callers cannot both log a stop.
        if (!running) {
            return;
        }
        running = false;
        log.info("channels proxy stopped");
    }
}
