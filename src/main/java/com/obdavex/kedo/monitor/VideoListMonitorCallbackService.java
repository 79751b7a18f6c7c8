/*
 * Singleton that starts or stops the video list callback HTTP server according to the enabled flag
 * in ConfigUtil. refresh reads the flag each time it is called. When the flag is off it stops the
 * server, and when it is on it starts it; if start throws IOException, the error is logged and
 * stop is called. The synchronized refresh and stop keep start and stop from overlapping.
 */
package com.obdavex.kedo.monitor;

import com.obdavex.client.util.ConfigUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoListMonitorCallbackService {

    private static final Logger log = LoggerFactory.getLogger(VideoListMonitorCallbackService.class);
    private static final VideoListMonitorCallbackService INSTANCE = new VideoListMonitorCallbackService();

    private final VideoListCallbackHttpServer httpServer = new VideoListCallbackHttpServer();

    private VideoListMonitorCallbackService() {
    }

    public static VideoListMonitorCallbackService getInstance() {
        return INSTANCE;
    }

    public synchronized void refresh() {
        ConfigUtil config = ConfigUtil.getInstance();
        if (!config.isVideoListMonitorServerEnabled()) {
            stop();
            return;
        }
        try {
            httpServer.start();
        } catch (IOException e) {
            log.error("start video list monitor callback server failed", e);
            stop();
        }
    }

    public synchronized void stop() {
        httpServer.stop();
    }

    public boolean isRunning() {
        return httpServer.isRunning();
    }

    /**
     * Built from configuration alone, so a URL is returned even when the server is not running.
     */
    public String getCallbackUrl() {
        return ConfigUtil.getInstance().buildVideoListMonitorCallbackUrl();
    }
}
