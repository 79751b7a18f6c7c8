/*
 * Checks that NetService follows a 302 redirect. A local server on a free port answers /s/ with
 * Location /user/42, and /user/ with the body "home".
 */
package com.obdavex.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdavex.common.utils.HttpHeaderUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NetServiceTest {

    @Test
    void followsRedirectsToTheFinalUrl() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s/", exchange -> {
            exchange.getResponseHeaders().add("Location", "/user/42");
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/user/", exchange -> {
            byte[] body = "home".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            RequestParam param = RequestParam.newInstance(base + "/s/xyz");
            param.setHeaders(HttpHeaderUtil.getDefaultHeaderMap(param.getUrl()));
            // getDestUrl gives the absolute URL after the relative redirect, and getPage gives the
            // final page's body.
            assertEquals(base + "/user/42", NetService.getDestUrl(param));
            assertEquals("home", NetService.getPage(base + "/s/xyz"));
        } finally {
            // Stopped in finally, so a failed check does not leave the port open.
            server.stop(0);
        }
    }
}
