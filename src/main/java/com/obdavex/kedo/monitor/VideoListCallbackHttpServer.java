/*
 * Runs an embedded JDK HttpServer that receives video-list monitor callbacks on one configured
 * path and passes each exchange to a single VideoListCallbackHandler. start reads host, port, path
 * and the enabled flag from configuration, always stopping any previous server first, so calling
 * it again applies new settings. Exceptions from the handler become a 500 JSON reply, and every
 * exchange is closed afterwards. writeJson and readBody are the shared helpers the handler uses
 * for responses and request bodies.
 */
package com.obdavex.kedo.monitor;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.util.ConfigUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接收解析程序推送的合集监控回调（内置 HTTP Webhook 服务）。
 */
public class VideoListCallbackHttpServer {

    private static final Logger log = LoggerFactory.getLogger(VideoListCallbackHttpServer.class);

    /**
     * Created once per server object, so its duplicate-key set survives stop and start cycles.
     */
    private final VideoListCallbackHandler handler = new VideoListCallbackHandler();

    private HttpServer httpServer;
    private ExecutorService executor;
    private String boundPath;

    /**
     * Stopping first lets this also act as a restart; when the server is disabled in configuration
     * it stays stopped and isRunning returns false.
     */
    public synchronized void start() throws IOException {
        stop();
        ConfigUtil config = ConfigUtil.getInstance();
        if (!config.isVideoListMonitorServerEnabled()) {
            return;
        }

        String host = config.getVideoListMonitorServerHost();
        int port = config.getVideoListMonitorServerPort();
        boundPath = normalizePath(config.getVideoListMonitorCallbackPath());

        // A backlog of 0 lets the JDK use the system default queue length.
        httpServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        httpServer.createContext(boundPath, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception ex) {
                log.error("video list callback handle error", ex);
                writeJson(exchange, 500, "{\"ok\":false,\"message\":\"internal error\"}");
            } finally {
                // Closing in finally releases the exchange whether the handler replied, returned
                // early or threw.
                exchange.close();
            }
        });
        // Daemon worker threads, created on demand, so open connections do not keep the JVM alive.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "video-list-callback-http");
            t.setDaemon(true);
            return t;
        });
        httpServer.setExecutor(executor);
        httpServer.start();

        log.info("video list monitor callback server started: http://{}:{}{}",
                host, port, boundPath);
    }

    public synchronized void stop() {
        if (httpServer != null) {
            // A delay of 0 stops the server without waiting for in-flight exchanges to finish.
            httpServer.stop(0);
            httpServer = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        boundPath = null;
    }

    public boolean isRunning() {
        return httpServer != null;
    }

    public String getBoundPath() {
        return boundPath;
    }

    /**
     * A blank path uses the default callback path, and a missing leading slash is added, e.g.
     * "hook" becomes "/hook".
     */
    static String normalizePath(String path) {
        if (StrUtil.isBlank(path)) {
            return "/api/monitor/video-list/callback";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    static void writeJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Sending the exact byte length up front gives a fixed-length response rather than chunked
        // encoding.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Reads the whole request body and decodes it as UTF-8.
     */
    static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
