/*
 * Hosts the web downloader on the JDK HttpServer: refresh binds or rebinds according to
 * ConfigUtil, and one "/" context sends every request through handle. handle serves the bundled
 * page, lets the login route through, checks the WebGateAuth cookie for every other /api/ path,
 * then tries the route list in registration order and calls the bridge. Each route handler gets a
 * Req wrapping the exchange and its regex match; the result becomes the data of a JSON envelope
 * or, for byte arrays, a JPEG body. Until setBridge is called, matched routes answer 503.
 */
package com.obdavex.web;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONConfig;
import cn.hutool.json.JSONException;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.util.ConfigUtil;
import com.obdavex.web.model.WebMonitorSettingsVO;
import com.obdavex.web.model.WebNotifySettingsVO;
import com.obdavex.web.model.WebParseRequestVO;
import com.obdavex.web.model.WebSharedSettingsVO;
import com.obdavex.web.model.WebStatusVO;
import com.obdavex.web.model.WebUserPageBrowserInputVO;
import com.obdavex.web.model.WebUserPageDownloadRequestVO;
import com.obdavex.web.model.WebUserPageExtractRequestVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web 下载器：在设置的 host/port 上（开了局域网访问时为所有网卡）用 JDK HttpServer 提供一个页面（web/index.html）
 * 和一组 JSON 路由，每个路由调用 {@link ObdavexWebAppBridge} 的一个方法。
 * 应答为 {"ok":true,"data":…}；IllegalArgumentException 为 400，其余异常为 500，都带 message。
 */
public class ObdavexWebService {

    private static final Logger log = LoggerFactory.getLogger(ObdavexWebService.class);
    /**
     * Eager singleton; the constructor fills the route table once during class initialisation, and
     * routes is only read after that.
     */
    private static final ObdavexWebService INSTANCE = new ObdavexWebService();
    private static final String PAGE = "web/index.html";

    private final List<Route> routes = new ArrayList<>();
    /**
     * Volatile because it is set from the application side and read on HTTP worker threads; null
     * until setBridge runs.
     */
    private volatile ObdavexWebAppBridge bridge;
    /**
     * Volatile so isRunning can read it without taking the lock that guards refresh and stop.
     */
    private volatile HttpServer httpServer;
    /**
     * executor and boundKey are only changed inside the synchronized refresh and stop.
     */
    private ExecutorService executor;
    private String boundKey;

    private ObdavexWebService() {
        initRoutes();
    }

    public static ObdavexWebService getInstance() {
        return INSTANCE;
    }

    public void setBridge(ObdavexWebAppBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * 让服务与设置一致：关闭时停止；否则按 host/port/局域网开关绑定（与正在运行的一致时不动）。
     * 同步完成；绑定失败只记日志并保持停止。
     */
    public synchronized void refresh() {
        ConfigUtil config = ConfigUtil.getInstance();
        if (!config.isWebServerEnabled()) {
            stop();
            return;
        }
        // LAN access overrides the configured host with the wildcard address, so every network
        // interface accepts connections.
        String bindHost = config.isWebServerLanAccess() ? "0.0.0.0" : StrUtil.trim(config.getWebServerHost());
        int port = config.getWebServerPort();
        String key = bindHost + ":" + port;
        // Same address as the running server: keep it, leaving open connections undisturbed.
        if (httpServer != null && key.equals(boundKey)) {
            return;
        }
        // The old server is stopped before binding, otherwise it would still hold the port when
        // only the host changed.
        stop();
        try {
            // A backlog of 0 leaves the queue length to the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(bindHost, port), 0);
            server.createContext("/", this::handle);
            // A cached pool creates threads on demand; daemon threads do not keep the JVM alive on
            // exit.
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "obdavex-web-http");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
            // Fields are assigned only after start succeeds, so a failed start leaves isRunning
            // false and boundKey null.
            httpServer = server;
            boundKey = key;
            log.info("web downloader started: http://{}:{}/", bindHost, port);
        } catch (Exception e) {
            log.error("start web downloader failed: {}", key, e);
            // stop here shuts down the executor when the failure came after it was created.
            stop();
        }
    }

    public synchronized void stop() {
        if (httpServer != null) {
            // Delay 0 closes the server without waiting for exchanges still in progress.
            httpServer.stop(0);
            httpServer = null;
            log.info("web downloader stopped");
        }
        if (executor != null) {
            // shutdownNow interrupts handler threads that are still running.
            executor.shutdownNow();
            executor = null;
        }
        boundKey = null;
    }

    public boolean isRunning() {
        return httpServer != null;
    }

    public WebStatusVO currentStatus() {
        ConfigUtil config = ConfigUtil.getInstance();
        WebStatusVO status = new WebStatusVO();
        status.setEnabled(config.isWebServerEnabled());
        status.setLanAccess(config.isWebServerLanAccess());
        status.setHost(config.getWebServerHost());
        status.setPort(config.getWebServerPort());
        status.setRunning(isRunning());
        status.setUrl(config.buildWebServerUrl());
        // A LAN address is reported only while LAN access is on; otherwise the field is an empty
        // string.
        status.setLanUrl(config.isWebServerLanAccess() ? lanUrl(config.getWebServerPort()) : "");
        return status;
    }

    /** 本机第一个局域网 IPv4 地址的访问地址；没有时为空串。 */
    private static String lanUrl(int port) {
        // Takes the first site-local address in the order NetUtil returns them; entries that fail
        // to resolve are skipped.
        for (String ip : NetUtil.localIpv4s()) {
            try {
                if (InetAddress.getByName(ip).isSiteLocalAddress()) {
                    return "http://" + ip + ":" + port + "/";
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    // ========== 请求处理 ==========

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            // The page is served before any password check, so the login form can load before a
            // cookie exists.
            if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
                try (InputStream in = ObdavexWebService.class.getClassLoader().getResourceAsStream(PAGE)) {
                    if (in == null) {
                        writeError(ex, 404, "页面不存在");
                    } else {
                        write(ex, 200, "text/html; charset=utf-8", IoUtil.readBytes(in));
                    }
                }
                return;
            }
            // Any other non-API path gets 404 before authentication is checked.
            if (!path.startsWith("/api/")) {
                writeError(ex, 404, "not found");
                return;
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            // Login is handled ahead of the gate, otherwise a client without a cookie could never
            // obtain one. Req gets no matcher here, which is fine because login reads only the
            // body.
            if ("/api/auth/login".equals(path) && "POST".equals(method)) {
                login(ex, new Req(ex, null));
                return;
            }
            // Every remaining /api/ route, logout included, requires a cookie that WebGateAuth
            // accepts.
            if (!WebGateAuth.allowed(cookie)) {
                writeError(ex, 401, "请先输入访问密码");
                return;
            }
            if ("/api/auth/logout".equals(path) && "POST".equals(method)) {
                WebGateAuth.logout(cookie);
                // Max-Age=0 tells the browser to drop the cookie.
                ex.getResponseHeaders().add("Set-Cookie", WebGateAuth.COOKIE_NAME + "=; Path=/; Max-Age=0");
                writeOk(ex, null);
                return;
            }
            // Routes are tried in registration order and the first one whose method and whole path
            // both match wins; e.g. DELETE /api/userpage/history/all reaches the clear-all route,
            // since the plain history pattern has no /all suffix.
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(method) && m.matches()) {
                    // The bridge is checked only after a match, so unknown paths still get 404
                    // while the application is starting.
                    if (bridge == null) {
                        writeError(ex, 503, "服务未就绪");
                        return;
                    }
                    Object result = route.handler.handle(new Req(ex, m));
                    // A byte[] result is sent raw as image/jpeg; an empty array becomes 204 with
                    // no body, which the snapshot route uses when there is no image.
                    if (result instanceof byte[] bytes) {
                        write(ex, bytes.length == 0 ? 204 : 200, "image/jpeg", bytes);
                    } else {
                        writeOk(ex, result);
                    }
                    return;
                }
            }
            writeError(ex, 404, "not found");
        } catch (IllegalArgumentException e) {
            writeError(ex, 400, e.getMessage());
        } catch (Exception e) {
            log.warn("web request fail: {}", ex.getRequestURI(), e);
            // The root cause's message is shown; when it has none, its simple class name is used
            // instead.
            Throwable root = ExceptionUtil.getRootCause(e);
            writeError(ex, 500, StrUtil.blankToDefault(root.getMessage(), root.getClass().getSimpleName()));
        } finally {
            // close runs on every path, releasing the exchange even when writing the response
            // failed.
            ex.close();
        }
    }

    private void login(HttpExchange ex, Req req) throws IOException {
        // With no password set, login succeeds at once and no cookie is issued.
        if (!WebGateAuth.passwordSet()) {
            writeOk(ex, null);
            return;
        }
        // A null token from WebGateAuth.login means the password was wrong.
        String token = WebGateAuth.login(req.json().getStr("password"));
        if (token == null) {
            writeError(ex, 401, "密码错误");
            return;
        }
        ex.getResponseHeaders().add("Set-Cookie",
                WebGateAuth.COOKIE_NAME + "=" + token + "; Path=/; HttpOnly; SameSite=Strict");
        writeOk(ex, null);
    }

    private static void writeOk(HttpExchange ex, Object data) throws IOException {
        // 保留值为 null 的字段，页面的设置表单才会列出尚未填写的项
        JSONObject json = new JSONObject(JSONConfig.create().setIgnoreNullValue(false)).set("ok", true).set("data", data);
        write(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writeError(HttpExchange ex, int status, String message) throws IOException {
        // nullToEmpty keeps the message field a string even when the exception carried no message.
        JSONObject json = JSONUtil.createObj().set("ok", false).set("message", StrUtil.nullToEmpty(message));
        write(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // Length -1 tells HttpServer there is no body, so the response stream is never opened for
        // 204.
        if (status == 204) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        // The exact byte length is sent as Content-Length; closing the body stream finishes the
        // response.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ========== 路由表：每个路由对应桥的一个方法 ==========

    private void initRoutes() {
        // Captures one path segment as a string id; it stops at '/', so e.g. /api/cookies/x/y
        // matches no cookie route.
        String id = "([^/]+)";
        // 下载列表
        route("GET", "/api/downloads", q -> bridge.listDownloads());
        // Numeric id in group 1 and action in group 2; the regex admits only these actions, so the
        // default branch can only be open-file.
        route("POST", "/api/downloads/(\\d+)/(pause|cancel|retry|retry-extract|open-file)", q -> {
            Integer itemId = Integer.valueOf(q.group(1));
            switch (q.group(2)) {
                case "pause" -> bridge.pause(itemId);
                case "cancel" -> bridge.cancel(itemId);
                case "retry" -> bridge.retry(itemId);
                case "retry-extract" -> bridge.retryExtract(itemId);
                default -> bridge.openFile(itemId);
            }
            return null;
        });
        route("DELETE", "/api/downloads/(\\d+)", q -> {
            bridge.delete(Integer.valueOf(q.group(1)));
            return null;
        });
        // The alternation limits the action, so the default branch is reached only by
        // clear-all-except-downloading.
        route("POST", "/api/downloads/(pause-all|cancel-all|retry-all|clear-finished|clear-failed|clear-all-except-downloading)", q -> {
            switch (q.group(1)) {
                case "pause-all" -> bridge.pauseAll();
                case "cancel-all" -> bridge.cancelAll();
                case "retry-all" -> bridge.retryAll();
                case "clear-finished" -> bridge.clearFinished();
                case "clear-failed" -> bridge.clearFailed();
                default -> bridge.clearAllExceptDownloading();
            }
            return null;
        });
        route("POST", "/api/dirs/(save|temp)/open", q -> {
            if ("save".equals(q.group(1))) {
                bridge.openSaveDir();
            } else {
                bridge.openTempDir();
            }
            return null;
        });
        // 解析
        route("POST", "/api/parse", q -> {
            JSONObject body = q.json();
            // The body is parsed once and reused because the request stream can be read only once;
            // the same object feeds both the request form and the urls list.
            return bridge.parseAndDownload(body.toBean(WebParseRequestVO.class), body.getBeanList("urls", String.class));
        });
        route("POST", "/api/parse/url", q -> {
            bridge.parseAndDownload(q.json().getStr("url"));
            return null;
        });
        route("POST", "/api/parse/urls", q -> {
            bridge.parseAndDownload(q.json().getBeanList("urls", String.class));
            return null;
        });
        route("GET", "/api/parse/jobs", q -> bridge.listParseJobs());
        route("POST", "/api/parse/jobs/clear", q -> {
            bridge.clearParseJobs();
            return null;
        });
        route("POST", "/api/parse/jobs/" + id + "/(cancel|retry)", q -> {
            if ("cancel".equals(q.group(2))) {
                bridge.cancelParseJob(q.group(1));
            } else {
                bridge.retryParseJob(q.group(1));
            }
            return null;
        });
        // 设置
        route("GET", "/api/settings/shared", q -> bridge.getSharedSettings());
        route("PUT", "/api/settings/shared", q -> {
            bridge.updateSharedSettings(q.bean(WebSharedSettingsVO.class));
            return null;
        });
        route("GET", "/api/settings/notify", q -> bridge.getNotifySettings());
        route("PUT", "/api/settings/notify", q -> {
            bridge.updateNotifySettings(q.bean(WebNotifySettingsVO.class));
            return null;
        });
        route("POST", "/api/settings/notify/test", q -> {
            JSONObject body = q.json();
            // channel comes from the query string; an empty JSON body passes null settings so the
            // bridge decides what to test.
            return bridge.testNotify(q.query("channel"), body.isEmpty() ? null : body.toBean(WebNotifySettingsVO.class));
        });
        // Cookie
        route("GET", "/api/cookies", q -> bridge.listCookies());
        // The cookie's host is the path segment, and its content comes from the JSON body's
        // content field.
        route("PUT", "/api/cookies/" + id, q -> {
            bridge.saveCookie(q.group(1), q.json().getStr("content"));
            return null;
        });
        route("DELETE", "/api/cookies/" + id, q -> {
            bridge.deleteCookie(q.group(1));
            return null;
        });
        route("DELETE", "/api/cookies", q -> {
            bridge.clearAllCookies();
            return null;
        });
        // 合集监控
        route("GET", "/api/monitor/settings", q -> bridge.getMonitorSettings());
        route("PUT", "/api/monitor/settings", q -> {
            bridge.updateMonitorSettings(q.bean(WebMonitorSettingsVO.class));
            return null;
        });
        route("GET", "/api/monitor/history", q -> bridge.listMonitorHistory());
        route("DELETE", "/api/monitor/history", q -> {
            bridge.clearMonitorHistory();
            return null;
        });
        // Web 服务自身
        route("GET", "/api/web/settings", q -> bridge.getWebSettings());
        route("PUT", "/api/web/settings", q -> {
            bridge.updateWebSettings(q.bean(WebStatusVO.class));
            return null;
        });
        route("POST", "/api/web/(start|stop)", q -> {
            if ("start".equals(q.group(1))) {
                bridge.startWebServer();
            } else {
                bridge.stopWebServer();
            }
            return null;
        });
        // 账户
        route("GET", "/api/account", q -> bridge.getAccount());
        route("POST", "/api/account/login", q -> {
            JSONObject body = q.json();
            bridge.loginAccount(body.getStr("username"), body.getStr("password"));
            return null;
        });
        route("POST", "/api/account/logout", q -> {
            bridge.logoutAccount();
            return null;
        });
        route("POST", "/api/account/vercode", q -> {
            bridge.sendAccountVerCode(q.json().getStr("username"));
            return null;
        });
        route("POST", "/api/account/password", q -> {
            JSONObject body = q.json();
            bridge.changeAccountPassword(body.getStr("username"), body.getStr("newPassword"), body.getStr("verCode"));
            return null;
        });
        // 用户主页提取
        route("POST", "/api/userpage/extract", q -> bridge.startUserPageExtract(q.bean(WebUserPageExtractRequestVO.class)));
        route("GET", "/api/userpage/session", q -> bridge.currentUserPageSession());
        route("GET", "/api/userpage/session/" + id, q -> bridge.getUserPageSession(q.group(1)));
        // Session id in group 1 and action in group 2; the default branch is reached only by
        // reset.
        route("POST", "/api/userpage/" + id + "/(load-more|stop|reset)", q -> {
            switch (q.group(2)) {
                case "load-more" -> bridge.loadMoreUserPage(q.group(1));
                case "stop" -> bridge.stopUserPageLoadMore(q.group(1));
                default -> bridge.resetUserPageExtract(q.group(1));
            }
            return null;
        });
        route("POST", "/api/userpage/" + id + "/download",
                q -> bridge.downloadUserPageItems(q.group(1), q.bean(WebUserPageDownloadRequestVO.class)));
        route("GET", "/api/userpage/history", q -> bridge.listUserPageHistory());
        // Both the URL that identifies the entry and the new remark come from the JSON body.
        route("PUT", "/api/userpage/history/remark", q -> {
            JSONObject body = q.json();
            bridge.updateUserPageHistoryRemark(body.getStr("url"), body.getStr("remark"));
            return null;
        });
        route("DELETE", "/api/userpage/history", q -> {
            // The URL comes from the query string, UTF-8 decoded; with no query it is null.
            bridge.deleteUserPageHistory(q.query("url"));
            return null;
        });
        route("DELETE", "/api/userpage/history/all", q -> {
            bridge.clearUserPageHistory();
            return null;
        });
        // 用户主页提取的内置浏览器（桌面上打开，页面里看截图并转发输入）
        route("POST", "/api/userpage/" + id + "/browser/(open|close|refresh)", q -> {
            switch (q.group(2)) {
                case "open" -> bridge.openUserPageBrowser(q.group(1));
                case "close" -> bridge.closeUserPageBrowser(q.group(1));
                default -> bridge.refreshUserPageBrowser(q.group(1));
            }
            return null;
        });
        route("POST", "/api/userpage/" + id + "/browser/collapse", q -> {
            // A missing collapsed field defaults to false; the same default applies to auto below.
            bridge.collapseUserPageBrowser(q.group(1), q.json().getBool("collapsed", false));
            return null;
        });
        route("POST", "/api/userpage/" + id + "/browser/auto", q -> {
            bridge.autoUserPageBrowser(q.group(1), q.json().getBool("auto", false));
            return null;
        });
        route("GET", "/api/userpage/" + id + "/browser/snapshot", q -> {
            byte[] jpeg = bridge.snapshotUserPageBrowser(q.group(1));
            // A null from the bridge becomes an empty array, which handle answers with 204.
            return jpeg == null ? new byte[0] : jpeg;
        });
        route("POST", "/api/userpage/" + id + "/browser/input", q -> {
            bridge.inputUserPageBrowser(q.group(1), q.bean(WebUserPageBrowserInputVO.class));
            return null;
        });
    }

    private void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    /**
     * Implemented by the lambdas in initRoutes; any exception a handler throws is mapped by handle
     * to 400 or 500.
     */
    private interface Handler {
        /** 返回值作为 data；byte[] 作为 JPEG 原样返回。 */
        Object handle(Req req) throws Exception;
    }

    /**
     * One table entry: HTTP method, compiled path pattern that must match the whole path, and the
     * handler to run.
     */
    private record Route(String method, Pattern pattern, Handler handler) {
    }

    /**
     * Per-request view of the exchange and the route's match; m is null for the login request, so
     * group may only be called by matched routes.
     */
    private record Req(HttpExchange ex, Matcher m) {

        String group(int index) {
            return m.group(index);
        }

        String query(String name) {
            // The raw query is decoded as UTF-8; with no query at all, every name returns null.
            String raw = ex.getRequestURI().getRawQuery();
            return StrUtil.isBlank(raw) ? null : HttpUtil.decodeParamMap(raw, StandardCharsets.UTF_8).get(name);
        }

        /** 请求体的 JSON 对象；空体为空对象，非 JSON 为 400。只能读一次。 */
        JSONObject json() throws IOException {
            // The whole body is decoded as UTF-8 whatever charset the request declares.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (StrUtil.isBlank(body)) {
                return new JSONObject();
            }
            try {
                return JSONUtil.parseObj(body);
            } catch (JSONException e) {
                throw new IllegalArgumentException("请求内容不是有效的 JSON");
            }
        }

        <T> T bean(Class<T> type) throws IOException {
            // Goes through json, so a route that calls bean cannot read the body again.
            return json().toBean(type);
        }
    }
}
