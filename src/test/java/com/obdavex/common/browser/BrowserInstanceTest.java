/*
 * Drives a BrowserInstance against a local HttpServer that is rebuilt for each test on a free
 * port. Three features are covered: network sniffing with URL, body, pass and resource-type
 * patterns; reading cookies and the rendered page; and site download with a flag per resource
 * type. start registers every path the tests load, starts the server, records its base URL and
 * gets a browser instance named "test". stop closes that instance and the server after each test.
 * serve and respond answer with a fixed 200 response carrying the given content type and a UTF-8
 * body.
 */
package com.obdavex.common.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdavex.common.browser.model.GetRequest;
import com.obdavex.common.browser.model.GetResponse;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import com.obdavex.common.model.DownloadSiteParam;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserInstanceTest {

    private HttpServer server;
    private String base;
    private BrowserInstance instance;
    /** 服务器收到的 /media/late.m3u8 请求 */
    private final CountDownLatch lateRequested = new CountDownLatch(1);

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The page script fetches one playlist and one JSON file, so the sniffer sees one response
        // that should match and one that should not.
        serve("/sniff.html", "text/html", "<html><body><script>"
                + "fetch('/media/a.m3u8'); fetch('/api/list.json');"
                + "</script></body></html>");
        serve("/media/a.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:5,\nseg0.ts\n#EXT-X-ENDLIST\n");
        serve("/api/list.json", "application/json", "{\"items\":[]}");
        // Counts down when the browser asks for this path, so the test knows the late request
        // happened before it checks that nothing was reported.
        server.createContext("/media/late.m3u8", exchange -> {
            lateRequested.countDown();
            respond(exchange, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-ENDLIST\n");
        });
        // Sets two cookies, the second HttpOnly with Max-Age, and includes a script that rewrites
        // the paragraph, so the rendered page can be told apart from the raw HTML.
        server.createContext("/login.html", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "token=t9; Path=/; Max-Age=3600; HttpOnly");
            respond(exchange, "text/html", "<html><body><p id='p'>raw</p>"
                    + "<script>document.getElementById('p').textContent = 'rendered by script';</script></body></html>");
        });
        // The page links one stylesheet, one script and one image by relative paths, to check
        // which resource types downloadSite saves.
        serve("/site/index.html", "text/html", "<html><head><link rel='stylesheet' href='css/s.css'>"
                + "<script src='js/a.js'></script></head><body><img src='img/p.png'></body></html>");
        serve("/site/css/s.css", "text/css", "body{color:red}");
        serve("/site/js/a.js", "application/javascript", "var a = 1;");
        serve("/site/img/p.png", "image/png", "PNGDATA");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        instance = BrowserHelper.getBrowserInstance("test");
    }

    @AfterEach
    void stop() {
        instance.close();
        server.stop(0);
    }

    @Test
    void snifferReportsScriptMediaRequestsUntilClosed() throws Exception {
        // CopyOnWriteArrayList, so adds from the callback and reads by the test thread need no
        // locking.
        List<NetworkFilterItem> items = new CopyOnWriteArrayList<>();
        CountDownLatch got = new CountDownLatch(1);
        // 与 BrowserFrame 的资源嗅探相同的过滤条件
        NetworkFilterRequest request = new NetworkFilterRequest().setUrl(base + "/sniff.html")
                .setUrlFilterPattern("(\\.m3u8)|(\\.mp4)|(\\.m4s)|(\\.mpd)|(\\.mp3)|(\\.aac)|(videoplayback)|(\\/dash)")
                .setBodyPattern("(#EXT\\-X\\-ENDLIST)|(TSILDNE\\-X\\-TXE#)")
                .setUrlPassPattern("(\\.jpg)|(\\.png)|(\\.js(?!on))|(\\.css)|(\\.ts)")
                .setAnyMatch(true)
                .setResourceTypePattern("video|audio|mpeg|dash");
        // The returned param carries the loaded URL, checked next, and is the handle later passed
        // to closeNetworkFilter.
        NetworkFilterParam param = instance.networkFilter(request, item -> {
            items.add(item);
            got.countDown();
        });
        assertEquals(base + "/sniff.html", param.getDestUrl());
        assertTrue(got.await(10, TimeUnit.SECONDS));
        // The short wait after the first hit gives any second, unwanted report time to arrive
        // before the count is checked.
        Thread.sleep(500);
        // The JSON fetch matches neither the media URL pattern, the playlist body pattern nor the
        // media types; .js(?!on) in the pass pattern keeps .json from being read as a script.
        assertEquals(1, items.size(), "only the media response matches");
        NetworkFilterItem item = items.get(0);
        assertEquals(base + "/media/a.m3u8", item.getUrl());
        assertTrue(item.getMimeType().contains("mpegurl"));
        assertTrue(item.getHeaders().contains("User-Agent: "));
        assertTrue(item.getHeaders().contains("Referer: " + base + "/sniff.html"));
        assertTrue(item.getData().contains("#EXT-X-ENDLIST"));

        instance.closeNetworkFilter(param);
        // The page stays open after the filter closes, so a script can fetch again in the same
        // frame.
        instance.getBrowser().mainFrame().orElseThrow().executeJavaScript("fetch('/media/late.m3u8')");
        assertTrue(lateRequested.await(10, TimeUnit.SECONDS));
        // Waits after the server saw the late request, so a report of it would already have
        // landed.
        Thread.sleep(300);
        assertEquals(1, items.size(), "nothing arrives after closeNetworkFilter");
    }

    @Test
    void cookiesSetByTheServerComeBackWithTheRenderedPage() throws Exception {
        String url = base + "/login.html";
        instance.getPage(new GetRequest().setUrl(url));
        // Cookies are asked for a different path on the same host; both were set with Path=/, so
        // they apply there too.
        GetResponse response = instance.getCookie(new GetRequest().setUrl(base + "/other"));
        assertTrue(response.getCookie().contains("sid=abc123"), response.getCookie());
        assertTrue(response.getCookie().contains("token=t9"), response.getCookie());
        assertTrue(response.getNetscapeCookie().startsWith("# Netscape HTTP Cookie File"));
        // Netscape fields, tab separated: host, subdomain flag, path, secure flag, expiry (0 for
        // the session cookie sid), name, value.
        assertTrue(response.getNetscapeCookie().contains("127.0.0.1\tFALSE\t/\tFALSE\t0\tsid\tabc123"), response.getNetscapeCookie());
        // HttpOnly cookies carry the #HttpOnly_ prefix on the host field; only the fields up to
        // the expiry are checked, since token's expiry depends on the clock.
        assertTrue(response.getNetscapeCookie().contains("#HttpOnly_127.0.0.1\tFALSE\t/\tFALSE\t"), response.getNetscapeCookie());
        // The page text is taken after the scripts ran, not the raw HTML sent by the server.
        assertTrue(response.getPage().contains("rendered by script"), response.getPage());
    }

    @Test
    void downloadSiteSavesPageAndResourcesAsFlagged(@TempDir Path dir) throws Exception {
        instance.downloadSite(new DownloadSiteParam().setUrl(base + "/site/index.html").setSavePath(dir.toString())
                .setDownloadImage(true).setDownloadJs(true).setDownloadCss(false));
        // Files keep their URL path under the save folder, and the saved page still points at the
        // image by its relative path.
        assertTrue(Files.readString(dir.resolve("site/index.html")).contains("img/p.png"));
        assertEquals("PNGDATA", Files.readString(dir.resolve("site/img/p.png")));
        assertEquals("var a = 1;", Files.readString(dir.resolve("site/js/a.js")));
        // CSS was not flagged, so the stylesheet is not saved.
        assertFalse(new File(dir.toFile(), "site/css/s.css").exists());
    }

    private void serve(String path, String type, String body) {
        server.createContext(path, exchange -> respond(exchange, type, body));
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // The exact length is sent, so the client reads precisely the body bytes.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
