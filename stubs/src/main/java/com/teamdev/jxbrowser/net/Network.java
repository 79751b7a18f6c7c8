// Stand-in for JxBrowser's com.teamdev.jxbrowser.net.Network (embedded Chromium SDK, not available here).
// Every request the HtmlUnit WebClient makes (documents, scripts, images, XHR/fetch) passes a WebConnectionWrapper,
// and each response is reported to the observers.
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.net.event.ResponseBytesReceived;
import lombok.extern.slf4j.Slf4j;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.util.WebConnectionWrapper;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * 网络请求与响应
 */
@Slf4j
public final class Network {

    private final WebClient client;
    private final List<Observer<ResponseBytesReceived>> observers = new CopyOnWriteArrayList<>();

    public Network(WebClient client) {
        this.client = client;
        new WebConnectionWrapper(client) {
            @Override
            public WebResponse getResponse(WebRequest request) throws IOException {
                // The whole body is fetched before observers run, so each response gives exactly
                // one event, whereas JxBrowser fires ResponseBytesReceived for each chunk of bytes
                // as it arrives.
                WebResponse response = super.getResponse(request);
                if (!observers.isEmpty()) {
                    fire(response);
                }
                return response;
            }
        };
    }

    /**
     * 每个收到的响应都通知 observer（在发出请求的线程上）
     */
    public Subscription on(Class<ResponseBytesReceived> eventClass, Observer<ResponseBytesReceived> observer) {
        observers.add(observer);
        return () -> observers.remove(observer);
    }

    private void fire(WebResponse response) {
        ResponseBytesReceived event = new ResponseBytesReceived(response, requestHeaders(response.getWebRequest()));
        for (Observer<ResponseBytesReceived> observer : observers) {
            try {
                observer.on(event);
            } catch (Exception e) {
                log.warn("network observer failed", e);
            }
        }
    }

    /**
     * 请求实际带的头：WebClient 加的头，加上 User-Agent 和这个地址的 Cookie
     */
    private Map<String, String> requestHeaders(WebRequest request) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", client.getBrowserVersion().getUserAgent());
        headers.putAll(request.getAdditionalHeaders());
        URL url = request.getUrl();
        String cookie = client.getCookies(url).stream()
                .map(c -> c.getName() + "=" + c.getValue())
                .collect(Collectors.joining("; "));
        if (!cookie.isEmpty() && !headers.containsKey("Cookie")) {
            headers.put("Cookie", cookie);
        }
        return headers;
    }
}
