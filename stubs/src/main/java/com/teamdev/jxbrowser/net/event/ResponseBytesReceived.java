// Stand-in for JxBrowser's com.teamdev.jxbrowser.net.event.ResponseBytesReceived (embedded Chromium SDK, not available here);
// wraps an HtmlUnit WebResponse together with the headers of its request.
package com.teamdev.jxbrowser.net.event;

import org.htmlunit.WebResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * 收到的一个响应
 */
public final class ResponseBytesReceived {

    private final WebResponse response;
    private final Map<String, String> requestHeaders;

    public ResponseBytesReceived(WebResponse response, Map<String, String> requestHeaders) {
        this.response = response;
        this.requestHeaders = requestHeaders;
    }

    public String url() {
        return response.getWebRequest().getUrl().toString();
    }

    public Map<String, String> requestHeaders() {
        return requestHeaders;
    }

    /**
     * 响应的 MIME 类型（不含参数）
     */
    public String mimeType() {
        return response.getContentType();
    }

    public Charset charset() {
        return response.getContentCharset();
    }

    public long contentLength() {
        return response.getContentLength();
    }

    public byte[] data() {
        // Returns the whole response body on every call, not just the chunk that a JxBrowser event
        // carries.
        try (InputStream in = response.getContentAsStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
