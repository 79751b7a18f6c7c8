/*
 * Issues plain HTTP GET requests through one shared java.net.http client: getPage returns a body
 * as text, and getDestUrl follows a redirect chain to learn where a link finally lands. Connecting
 * and each whole request are limited to 20 seconds.
 */
package com.obdavex.common.net;

import com.obdavex.common.utils.UserAgentUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * 普通的 HTTP 访问（第三方网站）
 */
public class NetService {

    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    /**
     * Shared by both methods; ALWAYS follows every redirect, including from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .connectTimeout(TIMEOUT)
            .build();

    /**
     * 取一个页面的内容（跟随跳转）；状态码 400 以上抛 IOException
     */
    public static String getPage(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("User-Agent", UserAgentUtil.edgeUserAgent).GET().build();
        // The body is decoded as UTF-8 whatever charset the server declares, and redirects are
        // followed first, so the status checked is the final one.
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() >= 400) {
            throw new IOException("HTTP " + response.statusCode() + ": " + url);
        }
        return response.body();
    }

    /**
     * 跟随跳转，返回最终地址（分享短链 → 真正的页面）
     */
    public static String getDestUrl(RequestParam requestParam) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(requestParam.getUrl())).timeout(TIMEOUT).GET();
        if (requestParam.getHeaders() != null) {
            for (Map.Entry<String, String> header : requestParam.getHeaders().entrySet()) {
                builder.setHeader(header.getKey(), header.getValue());
            }
        }
        // The body is thrown away and only the URI of the final response after redirects is used,
        // so a share short link yields the page it points to.
        HttpResponse<Void> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.discarding());
        return response.uri().toString();
    }
}
