/*
 * Runs the list-monitor webhook end to end. The test starts the app and a local media site,
 * configures the callback server through App.config, saves and refreshes it, and probes the
 * endpoint with wrong methods, credentials and bodies. It then sends a valid payload twice. Next
 * it polls until the new item's record reaches SUCCESS and its download finishes with the full 64
 * KB file, while the old item is never downloaded. The public static helpers build payloads, send
 * requests with optional secret and bearer headers, serve test media, find ports, poll conditions
 * and restore the server settings.
 */
package com.obdavex.kedo.monitor;

import static org.junit.jupiter.api.Assertions.*;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.AppStartTest;
import com.obdavex.web.ObdavexWebService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The list-monitor webhook started from the settings; its static helpers serve the other join tests too. */
public class VideoListCallbackWebhookTest {

    @Test
    void webhookChecksItsCallersRecordsItemsAndDownloadsTheNewOnes() throws Exception {
        AppStartTest.startApp();
        HttpServer media = site();
        VideoListMonitorCallbackService service = VideoListMonitorCallbackService.getInstance();
        // The finally block restores the settings and stops the media site even when an assertion
        // fails.
        try {
            App.config.setVideoListMonitorServerEnabled(true);
            App.config.setVideoListMonitorServerHost("127.0.0.1");
            // A fresh free port per run, instead of the default that resetServers restores.
            App.config.setVideoListMonitorServerPort(freePort());
            App.config.setVideoListMonitorCallbackPath("hook/list");
            App.config.setVideoListMonitorCallbackSecret("s3cret");
            App.config.setVideoListMonitorAuthHeader("Bearer t1");
            App.config.setVideoListMonitorAutoDownload(true);
            // The settings are saved, then refresh is called before the callback URL is read. The
            // path has no leading slash, yet the URL still ends in /hook/list.
            App.config.save();
            service.refresh();
            String url = service.getCallbackUrl();
            assertTrue(url.endsWith("/hook/list"), url);

            // nanoTime makes the group unique, so the task id, the record lookup and the download
            // title don't match data left by earlier runs.
            String group = "G" + System.nanoTime();
            String body = payload(group, "http://127.0.0.1:" + media.getAddress().getPort());
            // Rejections in turn: GET gives 405. A missing secret and header, or a wrong bearer
            // token, give 401. An empty body, malformed JSON or a businessType other than
            // videoList give 400.
            assertEquals(405, send(url, "GET", null, "s3cret", "Bearer t1").statusCode());
            assertEquals(401, send(url, "POST", body, null, null).statusCode());
            assertEquals(401, send(url, "POST", body, "s3cret", "Bearer no").statusCode());
            assertEquals(400, send(url, "POST", "", "s3cret", "Bearer t1").statusCode());
            assertEquals(400, send(url, "POST", "{oops", "s3cret", "Bearer t1").statusCode());
            assertEquals(400, send(url, "POST", body.replace("\"videoList\"", "\"other\""), "s3cret", "Bearer t1").statusCode());
            assertTrue(send(url, "POST", body, "s3cret", "Bearer t1").body().contains("accepted"));
            // The identical second post is answered as a duplicate rather than accepted again.
            assertTrue(send(url, "POST", body, "s3cret", "Bearer t1").body().contains("duplicate ignored"));

            // Processing continues after the response, so the record and the download are polled
            // rather than checked at once.
            waitUntil(() -> VideoListCallbackRecordStore.getInstance().listRecords().stream().anyMatch(r -> group.equals(r.getMonitorTitle())
                    && "new".equals(r.getTitle()) && r.getParseStatus() == VideoListCallbackParseStatus.SUCCESS));
            // The download is named group_new and must be exactly the 64 KB that site() serves for
            // it.
            waitUntil(() -> DownloaderItemService.getINSTANCE().listAll().stream().anyMatch(i -> (group + "_new").equals(i.getTitle())
                    && i.getDownloadStatusEnum() == DownloadStatusEnum.FINISH && i.getFile().length() == 64 * 1024));
            // Items sent with newData false must not be downloaded.
            for (DownloaderItem item : DownloaderItemService.getINSTANCE().listAll()) {
                assertNotEquals(group + "_old", item.getTitle());
            }
        } finally {
            resetServers();
            media.stop(0);
        }
    }

    /** Puts the monitor and web server settings back to their defaults, both stopped. */
    public static void resetServers() {
        App.config.setVideoListMonitorServerEnabled(false);
        App.config.setVideoListMonitorServerHost("127.0.0.1");
        App.config.setVideoListMonitorServerPort(18889);
        App.config.setVideoListMonitorCallbackPath("/api/monitor/video-list/callback");
        App.config.setVideoListMonitorCallbackSecret("");
        App.config.setVideoListMonitorAuthHeader("");
        App.config.setVideoListMonitorAutoDownload(true);
        App.config.setWebServerEnabled(false);
        App.config.setWebServerHost("127.0.0.1");
        App.config.setWebServerPort(18890);
        App.config.setWebServerPasswordHash("");
        App.config.save();
        // refresh runs after the save, as in the test above, and the web service is stopped
        // separately.
        VideoListMonitorCallbackService.getInstance().refresh();
        ObdavexWebService.getInstance().stop();
    }

    /** An update of the list monitor "group": one old and one new item (newData). */
    public static String payload(String group, String base) {
        // Both play URLs point at the base server with the group as prefix, so site() sees the
        // names groupold and groupnew.
        return "{\"taskId\":\"" + group + "\",\"callbackTime\":\"2026-01-02 03:04:05\",\"update\":true,\"host\":\"generic\","
                + "\"urlParseParam\":{\"businessType\":\"videoList\",\"newTitle\":\"" + group + "\"},\"result\":{\"videoListItemList\":["
                + "{\"title\":\"old\",\"playUrl\":\"" + base + "/" + group + "old.mp4\",\"newData\":false},"
                + "{\"title\":\"new\",\"playUrl\":\"" + base + "/" + group + "new.mp4\",\"newData\":true}]}}";
    }

    public static HttpResponse<String> send(String url, String method, String body, String secret, String auth) throws Exception {
        // A null body is sent as an empty body. A null secret or auth leaves that header out,
        // which is how the 401 case sends no credentials.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (secret != null) {
            request.header("X-Callback-Secret", secret);
        }
        if (auth != null) {
            request.header("Authorization", auth);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** NAME.mp4: 64 KB of video (slow*: 8 s); hang*: 404 after 1.5 s; list1, list2: a list and its next page; NAME.html: a page with NAME.mp4. */
    public static HttpServer site() throws Exception {
        // Port 0 lets the system choose the port; callers read it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1).replaceAll("\\.\\w+$", "");
            boolean media = exchange.getRequestURI().getPath().endsWith(".mp4");
            // list1 links two clips and list2.html, list2 holds one clip, and any other name gets
            // a titled page embedding its own .mp4.
            String page = name.equals("list1") ? "<title>Web list</title><a href=/wl1.mp4>wl1</a><a href=/wl2.mp4>wl2</a><a href=/list2.html>下一页</a>"
                    : name.equals("list2") ? "<a href=/wl3.mp4>wl3</a>" : "<title>" + name + "</title><video src=/" + name + ".mp4></video>";
            try {
                if (name.startsWith("hang")) {
                    Thread.sleep(1500);
                    // Length -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", media ? "video/mp4" : "text/html; charset=utf-8");
                    // Media declares 65,536 bytes, the 16 chunks of 4,096 written below. Length 0
                    // lets the HTML go out chunked, with no length given.
                    exchange.sendResponseHeaders(200, media ? 64 * 1024 : 0);
                    for (int i = 0; i < 16 && media; i++) {
                        exchange.getResponseBody().write(new byte[4096]);
                        exchange.getResponseBody().flush();
                        // slow names wait 500 ms per chunk: 16 × 500 ms = 8 s in all.
                        Thread.sleep(name.startsWith("slow") ? 500 : 0);
                    }
                    // Media has already sent all its bytes, so only the HTML page is written here.
                    exchange.getResponseBody().write(media ? new byte[0] : page.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignore) {
                // the client went away
            }
            exchange.close();
        });
        // Handlers sleep, so they run on the shared wait executor instead of the server's default.
        server.setExecutor(GlobalExecutor.getWaitExecutor());
        server.start();
        return server;
    }

    /**
     * Binds port 0 to get a system-chosen port and returns it after the socket is closed.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 50 ms and fails with "timed out" once 20 s pass without the condition holding.
     */
    public static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
