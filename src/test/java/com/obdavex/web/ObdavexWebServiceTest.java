/*
 * Tests ObdavexWebService on its own. Before each test the shared ConfigUtil gets a free loopback
 * port and no password, sessions are cleared, and the singleton gets a dynamic-proxy bridge before
 * refresh starts it; after each test it is stopped. Requests go straight over HTTP through send,
 * which can add a Cookie header. They cover the served page, routing through the bridge,
 * IllegalArgumentException mapped to 400, rebinding, freeing the port and the password gate.
 */
package com.obdavex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONUtil;

import com.obdavex.client.util.ConfigUtil;
import com.obdavex.web.model.WebParseJobVO;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ObdavexWebServiceTest {

    /**
     * Both are singletons, so settings and service state carry across tests unless start and stop
     * reset them.
     */
    private final ConfigUtil config = ConfigUtil.getInstance();
    private final ObdavexWebService service = ObdavexWebService.getInstance();
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * send builds every URL from this port, so the rebinding test updates it.
     */
    private int port;

    @BeforeEach
    void start() throws Exception {
        port = freePort();
        config.setWebServerEnabled(true);
        config.setWebServerLanAccess(false);
        config.setWebServerHost("127.0.0.1");
        config.setWebServerPort(port);
        config.setWebServerPasswordHash("");
        WebGateAuth.clearSessions();
        // 测试自己的桥：只回答 listParseJobs 与 cancelParseJob
        service.setBridge((ObdavexWebAppBridge) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ObdavexWebAppBridge.class}, (proxy, method, args) -> switch (method.getName()) {
                    // Only these two methods answer. Any other bridge call throws
                    // UnsupportedOperationException naming it.
                    case "listParseJobs" -> {
                        WebParseJobVO job = new WebParseJobVO();
                        job.setUrl("https://example.com/v.mp4");
                        yield List.of(job);
                    }
                    // A handler's unchecked exception reaches the proxy's caller unwrapped, so the
                    // service sees the IllegalArgumentException itself.
                    case "cancelParseJob" -> throw new IllegalArgumentException("任务不存在");
                    default -> throw new UnsupportedOperationException(method.getName());
                }));
        service.refresh();
    }

    @AfterEach
    void stop() {
        service.stop();
        // Clears the hash so the next test starts with open routes.
        config.setWebServerPasswordHash("");
        WebGateAuth.clearSessions();
    }

    @Test
    void startsOnTheSettingsHostAndPortAndServesThePage() throws Exception {
        assertTrue(service.isRunning());
        assertTrue(service.currentStatus().isRunning());
        HttpResponse<String> page = send("GET", "/", null, null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("/api/downloads"));
    }

    @Test
    void answersARouteThroughTheBridge() throws Exception {
        HttpResponse<String> res = send("GET", "/api/parse/jobs", null, null);
        assertEquals(200, res.statusCode());
        assertEquals("https://example.com/v.mp4", JSONUtil.parseObj(res.body()).getJSONArray("data").getJSONObject(0).getStr("url"));
    }

    @Test
    void bridgeIllegalArgumentAnswers400WithItsMessage() throws Exception {
        // Any job id reaches cancelParseJob, which throws here. The response must carry 400 and
        // that exception's message.
        HttpResponse<String> res = send("POST", "/api/parse/jobs/x/cancel", null, null);
        assertEquals(400, res.statusCode());
        assertEquals("任务不存在", JSONUtil.parseObj(res.body()).getStr("message"));
    }

    @Test
    void refreshRebindsWhenThePortChanges() throws Exception {
        int newPort = freePort();
        config.setWebServerPort(newPort);
        service.refresh();
        port = newPort;
        assertEquals(200, send("GET", "/api/parse/jobs", null, null).statusCode());
    }

    @Test
    void stopFreesThePort() throws Exception {
        service.stop();
        assertFalse(service.isRunning());
        // Binding the same port on the same address succeeds only if stop released it.
        try (ServerSocket socket = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"))) {
            assertEquals(port, socket.getLocalPort());
        }
    }

    @Test
    void withAPasswordARouteNeedsTheSessionThatLoginGives() throws Exception {
        config.setWebServerPasswordHash(WebGateAuth.hashPassword("secret"));
        // No refresh is needed: the new hash takes effect on the next request. Without a session
        // the route gives 401, and so does a login with the wrong password.
        assertEquals(401, send("GET", "/api/parse/jobs", null, null).statusCode());
        assertEquals(401, send("POST", "/api/auth/login", "{\"password\":\"wrong\"}", null).statusCode());

        HttpResponse<String> login = send("POST", "/api/auth/login", "{\"password\":\"secret\"}", null);
        assertEquals(200, login.statusCode());
        // Only the name=value part of Set-Cookie is sent back, as a browser would.
        String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertEquals(200, send("GET", "/api/parse/jobs", null, cookie).statusCode());
    }

    @Test
    void clearingThePasswordOpensTheRoutesAgain() throws Exception {
        config.setWebServerPasswordHash(WebGateAuth.hashPassword("secret"));
        assertEquals(401, send("GET", "/api/parse/jobs", null, null).statusCode());
        config.setWebServerPasswordHash("");
        // Sessions are cleared along with the hash, so the 200 comes from the empty hash and not
        // from an old session.
        WebGateAuth.clearSessions();
        assertEquals(200, send("GET", "/api/parse/jobs", null, null).statusCode());
    }

    private HttpResponse<String> send(String method, String path, String body, String cookie) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) {
            req.header("Cookie", cookie);
        }
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws Exception {
        // Binds port 0 on loopback and returns the port the OS chose. The socket is closed on
        // return so the service can bind it.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
