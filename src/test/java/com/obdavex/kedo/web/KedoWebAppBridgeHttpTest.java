/*
 * Exercises the web API end to end. The app is started once, a local site from the statically
 * imported helpers serves pages to parse, and ObdavexWebService is bound on a free loopback port
 * with no password and KedoWebAppBridge as its bridge. Each test calls routes under api through
 * call, then polls with waitIn until background work (parse jobs, downloads, cookies, user-page
 * sessions) reaches the expected state. The routes answer before that work ends. All tests share
 * the app, its download table and the site, so several restore what they change.
 */
package com.obdavex.kedo.web;

import static com.obdavex.kedo.monitor.VideoListCallbackWebhookTest.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.AppStartTest;
import com.obdavex.web.ObdavexWebService;
import com.obdavex.web.model.WebUserPageBrowserInputVO;
import com.sun.net.httpserver.HttpServer;
import com.teamdev.jxbrowser.frame.Frame;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web downloader over HTTP: ObdavexWebService started from the settings with the program's bridge, as Init does. */
class KedoWebAppBridgeHttpTest {

    private static HttpServer site;
    private static String base;
    private static String api;

    @BeforeAll
    static void start() throws Exception {
        AppStartTest.startApp();
        site = site();
        base = "http://127.0.0.1:" + site.getAddress().getPort();
        // Settings are saved before refresh so the service binds this host and port. An empty
        // password hash leaves the routes open.
        App.config.setWebServerEnabled(true);
        App.config.setWebServerLanAccess(false);
        App.config.setWebServerHost("127.0.0.1");
        App.config.setWebServerPort(freePort());
        App.config.setWebServerPasswordHash("");
        App.config.save();
        // refresh reads the settings just saved and binds the server with this bridge.
        ObdavexWebService.getInstance().setBridge(new KedoWebAppBridge());
        ObdavexWebService.getInstance().refresh();
        // "api" is appended without a slash, so the built URL must already end in one.
        api = App.config.buildWebServerUrl() + "api";
    }

    @AfterAll
    static void stop() {
        resetServers();
        site.stop(0);
    }

    @Test
    void parseJobsAndDownloadRowActions() throws Exception {
        File destDir = new File(System.getProperty("user.home"), "web-dest");
        destDir.mkdirs();
        // Jobs come back in the order of the URLs, so index 1 is the hang.html job.
        JSONArray jobs = call("POST", "/parse", JSONUtil.createObj().set("destDir", destDir.getPath())
                .set("urls", List.of(base + "/webclip.html", base + "/hang.html")).toString()).getJSONArray("data");
        String hang = jobs.getJSONObject(1).getStr("id");
        call("POST", "/parse/jobs/" + hang + "/cancel", "");
        assertEquals("CANCELLED", waitIn("/parse/jobs", j -> hang.equals(j.getStr("id"))).getStr("status"));
        call("POST", "/parse/jobs/" + hang + "/retry", "");
        // Retry makes a new job with another id for the same URL. The wait is for that job to
        // reach FAIL, not the cancelled one.
        waitIn("/parse/jobs", j -> !hang.equals(j.getStr("id")) && j.getStr("url").endsWith("/hang.html") && "FAIL".equals(j.getStr("status")));
        waitIn("/downloads", row("webclip", "FINISH"));
        // Exactly one file in destDir, the webclip download. The hang page adds none.
        assertEquals(1, destDir.list().length);

        call("POST", "/parse/url", "{\"url\":\"" + base + "/slowclip.html\"}");
        int id = waitIn("/downloads", row("slowclip", "DOWNLOADING")).getInt("id");
        // Each action is followed by a wait for the status it should give: pause gives TEMPSTOP,
        // retry resumes DOWNLOADING, cancel gives CANCEL and retry-extract starts over as
        // DOWNLOADING. The order matters because each step acts on the state the last one left.
        for (String[] step : new String[][]{{"pause", "TEMPSTOP"}, {"retry", "DOWNLOADING"}, {"cancel", "CANCEL"}, {"retry-extract", "DOWNLOADING"}}) {
            call("POST", "/downloads/" + id + "/" + step[0], "");
            waitIn("/downloads", row("slowclip", step[1]));
        }
        call("DELETE", "/downloads/" + id, null);
        call("POST", "/downloads/clear-finished", "");
        // The regex matches either title exactly. Both rows must be gone, one deleted directly and
        // one cleared as finished.
        assertTrue(call("GET", "/downloads", null).getJSONArray("data").toList(JSONObject.class).stream()
                .noneMatch(r -> r.getStr("title").matches("webclip|slowclip")));
    }

    @Test
    void settingsCookiesAndAccountAreReadAndWritten() throws Exception {
        // Flips audioOpen and checks that both App.config and the route see it. Then the old value
        // is put back so later tests are unaffected.
        boolean audio = call("GET", "/settings/shared", null).getJSONObject("data").getBool("audioOpen");
        call("PUT", "/settings/shared", "{\"audioOpen\":" + !audio + "}");
        assertEquals(!audio, App.config.isAudioOpen());
        assertEquals(!audio, call("GET", "/settings/shared", null).getJSONObject("data").getBool("audioOpen"));
        call("PUT", "/settings/shared", "{\"audioOpen\":" + audio + "}");
        // A save path that does not exist is refused with a message rather than stored.
        assertEquals("下载保存路径不存在", call("PUT", "/settings/shared", "{\"saveFilePath\":\"/no/such/dir\"}").getStr("message"));

        call("PUT", "/settings/notify", "{\"barkKey\":\"bk1\"}");
        assertEquals("bk1", call("GET", "/settings/notify", null).getJSONObject("data").getStr("barkKey"));
        // The empty bark key restores the setting. A negative size limit is refused with 400,
        // which call exposes as code.
        call("PUT", "/settings/notify", "{\"barkKey\":\"\"}");
        assertEquals(400, call("PUT", "/settings/notify", "{\"notifyLimitSizeMB\":-1}").getInt("code"));

        call("PUT", "/cookies/bilibili", "{\"content\":\"SESSDATA=w1\"}");
        // The list is polled rather than read once. After DELETE the host is still listed, with
        // empty content.
        assertEquals("SESSDATA=w1", waitIn("/cookies", c -> "bilibili".equals(c.getStr("host"))).getStr("content"));
        call("DELETE", "/cookies/bilibili", null);
        assertEquals("", waitIn("/cookies", c -> "bilibili".equals(c.getStr("host"))).getStr("content"));

        JSONObject web = call("GET", "/web/settings", null).getJSONObject("data");
        assertTrue(web.getBool("running"));
        assertEquals(App.config.buildWebServerUrl(), web.getStr("url"));

        // The finally block sets a token again so later tests start logged in, whatever the login
        // and logout steps leave.
        try {
            call("POST", "/account/login", "{\"username\":\"webuser\",\"password\":\"pw\"}");
            assertEquals("webuser", call("GET", "/account", null).getJSONObject("data").getStr("username"));
            call("POST", "/account/logout", "");
            assertFalse(call("GET", "/account", null).getJSONObject("data").getBool("loggedIn"));
            assertFalse(App.config.isLogin());
        } finally {
            App.config.setLoginToken("test-token");
        }
    }

    @Test
    void monitorSettingsAndHistory() throws Exception {
        // The monitor gets its own free port for its callback server.
        String settings = "{\"enabled\":true,\"host\":\"127.0.0.1\",\"port\":" + freePort()
                + ",\"callbackPath\":\"/web-hook\",\"callbackSecret\":\"\",\"authHeader\":\"\",\"autoDownload\":false}";
        call("PUT", "/monitor/settings", settings);
        JSONObject monitor = call("GET", "/monitor/settings", null).getJSONObject("data");
        assertTrue(monitor.getBool("running"));
        // replaceAll swaps only the port number in the JSON. Port 0 is refused with 400.
        assertEquals(400, call("PUT", "/monitor/settings", settings.replaceAll("\"port\":\\d+", "\"port\":0")).getInt("code"));
        // nanoTime makes the title unique per run, so the history match cannot hit an older entry.
        String group = "W" + System.nanoTime();
        // The webhook is posted straight to the callback URL the settings report, not through the
        // API.
        assertEquals(200, send(monitor.getStr("callbackUrl"), "POST", payload(group, base), null, null).statusCode());
        assertEquals("RECEIVED", waitIn("/monitor/history", h -> group.equals(h.getStr("monitorTitle"))).getStr("parseStatus"));
        call("DELETE", "/monitor/history", null);
        assertTrue(call("GET", "/monitor/history", null).getJSONArray("data").isEmpty());
        // Disabling stops the monitor server, so running turns false.
        call("PUT", "/monitor/settings", settings.replace("\"enabled\":true", "\"enabled\":false"));
        assertFalse(call("GET", "/monitor/settings", null).getJSONObject("data").getBool("running"));
    }

    @Test
    void userPageIsExtractedLoadedMoreKeptInHistoryAndDownloaded() throws Exception {
        String url = base + "/list1.html";
        String id = call("POST", "/userpage/extract", "{\"url\":\"" + url + "\"}").getJSONObject("data").getStr("id");
        // two items on the first page; load more follows the next-page link to the third
        assertFalse(waitIn("/userpage/session/" + id, s -> s.getInt("itemCount") == 3 && "SUCCESS".equals(s.getStr("status"))).getBool("hasMore"));
        // load-more still answers 200 when hasMore is already false.
        assertEquals(200, call("POST", "/userpage/" + id + "/load-more", "").getInt("code"));
        assertEquals("Web list", waitIn("/userpage/history", h -> url.equals(h.getStr("url")) && h.getInt("lastItemCount") == 3).getStr("title"));

        // all:true takes every item of the session, and the answer lists one entry per item: 3
        // here.
        assertEquals(3, call("POST", "/userpage/" + id + "/download", "{\"all\":true}").getJSONArray("data").size());
        for (String title : new String[]{"wl1", "wl2", "wl3"}) {
            waitIn("/downloads", row(title, "FINISH"));
        }
        // The URL travels as a query parameter, so it is encoded.
        call("DELETE", "/userpage/history?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8), null);
        assertTrue(call("GET", "/userpage/history", null).getJSONArray("data").toList(JSONObject.class).stream()
                .noneMatch(h -> url.equals(h.getStr("url"))));
    }

    /** Clearing all but the downloading rows keeps every row still at work, e.g. one being prepared. */
    @Test
    void clearAllKeepsActiveRows() throws Exception {
        DownloaderItem item = new DownloaderItem();
        item.setTitle("prepared");
        item.setDownloadStatusEnum(DownloadStatusEnum.SERVER_PREPARE);
        // The row is added to the table directly, on the event thread, to get a SERVER_PREPARE
        // status that no route sets.
        SwingUtilities.invokeAndWait(() -> MainWindowTable.getINSTANCE().addRow(item));
        call("POST", "/downloads/clear-all-except-downloading", "");
        assertEquals(1, call("GET", "/downloads", null).getJSONArray("data").toList(JSONObject.class).stream()
                .filter(row("prepared", "SERVER_PREPARE")).count());
        // The table is shared by all tests, so the row is removed again.
        SwingUtilities.invokeAndWait(() -> MainWindowTable.getINSTANCE().deleteRow(MainWindowTable.getINSTANCE().indexOf(item)));
    }

    /** A new user-page extract while the last one still waits for its page: the old one adds nothing. */
    @Test
    void newUserPageExtractStopsTheRunningOne() throws Exception {
        // The page answers only after 1.5 s, so the first extract is still EXTRACTING when the
        // second one starts.
        site.createContext("/slowlist.html", exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignore) {
                // the server stops
            }
            byte[] page = "<a href=/sl1.mp4>sl1</a><a href=/sl2.mp4>sl2</a>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        String old = call("POST", "/userpage/extract", "{\"url\":\"" + base + "/slowlist.html\"}").getJSONObject("data").getStr("id");
        waitIn("/userpage/session/" + old, s -> "EXTRACTING".equals(s.getStr("status")));
        call("POST", "/userpage/extract", "{\"url\":\"" + base + "/list1.html\"}");
        // 2.5 s is past the 1.5 s delay, by which time the old session would show its two links
        // had it not been stopped.
        Thread.sleep(2500);
        assertEquals(0, call("GET", "/userpage/session/" + old, null).getJSONObject("data").getInt("itemCount"));
    }

    /** Text typed or a backspace sent from the web page, with the caret at the start of a filled field. */
    @Test
    void browserTypingEditsAtTheCaret() throws Exception {
        // The owner is null. The host's browserInstance field is set by reflection to a fresh
        // instance so handleInput acts on a page this test controls.
        WebUserPageBrowserHost host = new WebUserPageBrowserHost(null);
        BrowserInstance instance = BrowserHelper.getBrowserInstance(null);
        ReflectUtil.setFieldValue(host, "browserInstance", instance);
        try {
            instance.getBrowser().navigation().loadUrlAndWait(base + "/form.html");
            Frame frame = instance.getBrowser().mainFrame().orElseThrow();
            // The script reuses or creates an input with id q, fills it with abc and puts the
            // caret at 0. It runs before each step so both steps start alike.
            String caretAtStart = "var q=document.getElementById('q')||document.body.appendChild(document.createElement('input'));"
                    + "q.id='q';q.value='abc';q.focus();q.setSelectionRange(0,0);";
            WebUserPageBrowserInputVO input = new WebUserPageBrowserInputVO();
            input.setAction("type");
            // Empty text must leave abc as it is. X must go in at the caret, giving Xabc rather
            // than abcX.
            for (String[] step : new String[][]{{"", "abc"}, {"X", "Xabc"}}) {
                frame.executeJavaScript(caretAtStart);
                input.setText(step[0]);
                host.handleInput(input);
                assertEquals(step[1], frame.executeJavaScript("document.getElementById('q').value"));
            }
        } finally {
            instance.close();
        }
    }

    /**
     * Matches a download row by title and by statusCode, the status enum name as the route reports
     * it.
     */
    private static Predicate<JSONObject> row(String title, String status) {
        return r -> title.equals(r.getStr("title")) && status.equals(r.getStr("statusCode"));
    }

    /** Calls a route; its JSON answer with the HTTP status added as "code". */
    private static JSONObject call(String method, String path, String body) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // The HTTP status overwrites any code field in the parsed body.
        return JSONUtil.parseObj(response.body()).set("code", response.statusCode());
    }

    /** Polls a GET route (a list or one object) until an entry matches; returns it. */
    private static JSONObject waitIn(String path, Predicate<JSONObject> match) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            try {
                Object data = call("GET", path, null).get("data");
                // data is either a list or one object. A single object is wrapped so the same
                // predicate works on both. Failures are rethrown unchecked because the lambda
                // cannot throw checked ones.
                found[0] = (data instanceof JSONArray list ? list.toList(JSONObject.class) : List.of((JSONObject) data))
                        .stream().filter(match).findFirst().orElse(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
