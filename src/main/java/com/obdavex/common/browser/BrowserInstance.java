/*
 * Wraps one browser and builds three uses on it: capturing network responses through regex
 * filters, reading a site's cookies and the current page, and saving a page with its images,
 * scripts and stylesheets to disk. networkFilter registers a listener for received response bytes
 * and keeps its subscription under a generated id, which closeNetworkFilter or close later
 * removes. Page loads wait for completion, and cookies, HTML and resource requests all come from
 * the same browser profile. close unsubscribes every filter, then closes the browser and leaves
 * the field null.
 */
package com.obdavex.common.browser;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import com.obdavex.common.browser.model.GetRequest;
import com.obdavex.common.browser.model.GetResponse;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import com.obdavex.common.model.DownloadSiteParam;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.Cookie;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.net.event.ResponseBytesReceived;
import lombok.extern.slf4j.Slf4j;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 一个内置浏览器：网络过滤（抓取请求/响应）、Cookie 与页面、整站下载
 */
@Slf4j
public class BrowserInstance {

    /** 大于这个长度的响应体不读入（视频文件等），按空内容处理 */
    private static final long MAX_BODY_LENGTH = 20L * 1024 * 1024;

    /**
     * Set to null by close; volatile makes that write visible to getBrowser on other threads.
     */
    private volatile Browser browser;

    /** 过滤器 id → 它的网络订阅 */
    private final Map<String, Subscription> filters = new ConcurrentHashMap<>();

    public BrowserInstance(Browser browser) {
        this.browser = browser;
    }

    /**
     * 关闭后为 null
     */
    public Browser getBrowser() {
        return browser;
    }

    /**
     * 安装过滤器并打开 request.url；之后每个匹配的响应都交给 consumer（可能在网络线程上，关闭前一直有效）。
     * 匹配：URL 命中 urlPassPattern 的跳过；其余的看给出的 urlFilterPattern（URL）、resourceTypePattern（MIME）、
     * bodyPattern（响应体）：anyMatch 时任一命中即可，否则全部命中；一个模式都没给时全部算命中。
     */
    public NetworkFilterParam networkFilter(NetworkFilterRequest request, Consumer<NetworkFilterItem> consumer) {
        // Blank patterns compile to null and drop out of matching; an invalid regex throws
        // PatternSyntaxException here, before any listener is installed.
        Pattern pass = compile(request.getUrlPassPattern());
        Pattern urlPattern = compile(request.getUrlFilterPattern());
        Pattern typePattern = compile(request.getResourceTypePattern());
        Pattern bodyPattern = compile(request.getBodyPattern());
        // The listener is registered on the profile's network, not on the page loaded below, and
        // stays active until its subscription is removed.
        Subscription subscription = browser.profile().network().on(ResponseBytesReceived.class, event -> {
            String url = event.url();
            if (pass != null && pass.matcher(url).find()) {
                return;
            }
            String mime = StrUtil.nullToEmpty(event.mimeType());
            // Decoded even without a body pattern, because it also becomes the item's data.
            String body = body(event);
            List<Boolean> results = new ArrayList<>();
            if (urlPattern != null) {
                results.add(urlPattern.matcher(url).find());
            }
            if (typePattern != null) {
                results.add(typePattern.matcher(mime).find());
            }
            if (bodyPattern != null) {
                results.add(bodyPattern.matcher(body).find());
            }
            // Each given pattern adds one result. Example with URL and MIME patterns where only
            // the URL hits: [true, false] passes under anyMatch and fails otherwise. With no
            // patterns the list is empty and both branches pass.
            boolean matched = request.isAnyMatch() ? results.isEmpty() || results.contains(true) : !results.contains(false);
            if (!matched) {
                return;
            }
            NetworkFilterItem item = new NetworkFilterItem();
            item.setUrl(url);
            // These are the request's headers, joined one per line.
            item.setHeaders(event.requestHeaders().entrySet().stream()
                    .map(e -> e.getKey() + ": " + e.getValue())
                    .collect(Collectors.joining("\n")));
            item.setMimeType(mime);
            item.setData(body);
            consumer.accept(item);
        });
        // The id is created after subscribing, so items can already reach the consumer before this
        // method returns.
        String id = IdUtil.fastSimpleUUID();
        filters.put(id, subscription);
        NetworkFilterParam param = new NetworkFilterParam();
        param.setId(id);
        if (StrUtil.isNotBlank(request.getUrl())) {
            // Load failures are logged and swallowed: the filter stays installed and the id is
            // still returned.
            try {
                browser.navigation().loadUrlAndWait(request.getUrl());
            } catch (Exception e) {
                log.warn("打开页面失败：{}", request.getUrl(), e);
            }
        }
        // Read after loading, so it reflects redirects; if loading failed it is whatever the
        // browser currently shows.
        param.setDestUrl(browser.url());
        return param;
    }

    /**
     * 移除过滤器，之后不再交出响应
     */
    public void closeNetworkFilter(NetworkFilterParam param) {
        if (param == null || param.getId() == null) {
            return;
        }
        Subscription subscription = filters.remove(param.getId());
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * 打开页面并等它加载完，返回页面与 Cookie
     */
    public GetResponse getPage(GetRequest request) throws InterruptedException {
        // A malformed URL from getCookie surfaces as IllegalArgumentException.
        browser.navigation().loadUrlAndWait(request.getUrl());
        try {
            return getCookie(request);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 不跳转：浏览器里这个地址所在网站的 Cookie（Cookie 头和 Netscape cookies.txt 两种格式），以及当前显示的页面
     */
    public GetResponse getCookie(GetRequest request) throws InterruptedException, MalformedURLException {
        // Parsing rejects malformed input and supplies the host used as fallback domain below.
        URL url = new URL(request.getUrl());
        List<Cookie> cookies = browser.profile().cookieStore().cookies(url.toString());
        GetResponse response = new GetResponse();
        // An empty store gives an empty Cookie header and a Netscape text holding only the header
        // line.
        response.setCookie(cookies.stream().map(c -> c.name() + "=" + c.value()).collect(Collectors.joining("; ")));
        StringBuilder netscape = new StringBuilder("# Netscape HTTP Cookie File\n");
        for (Cookie c : cookies) {
            // Example: HttpOnly cookie sid=1 on .a.com, path /, secure, gives #HttpOnly_.a.com,
            // TRUE, /, TRUE, expiry, sid, 1, separated by tabs; the second field is TRUE only for
            // domains starting with a dot.
            String domain = StrUtil.blankToDefault(c.domain(), url.getHost());
            netscape.append(c.isHttpOnly() ? "#HttpOnly_" : "").append(domain)
                    .append('\t').append(domain.startsWith(".") ? "TRUE" : "FALSE")
                    .append('\t').append(StrUtil.blankToDefault(c.path(), "/"))
                    .append('\t').append(c.isSecure() ? "TRUE" : "FALSE")
                    .append('\t').append(c.expirationTime())
                    .append('\t').append(c.name())
                    .append('\t').append(c.value())
                    .append('\n');
        }
        response.setNetscapeCookie(netscape.toString());
        // No main frame gives an empty page instead of null.
        response.setPage(browser.mainFrame().map(Frame::html).orElse(""));
        return response;
    }

    /**
     * 在浏览器里打开页面，把渲染后的页面和它引用的图片、JS、CSS（按开关）按网址路径存进 savePath
     */
    public void downloadSite(DownloadSiteParam param) {
        browser.navigation().loadUrlAndWait(param.getUrl());
        // The URL after redirects is the base for resolving relative links and for deciding which
        // resources count as same-site.
        String pageUrl = browser.url();
        String html = browser.mainFrame().map(Frame::html).orElse("");
        File dir = new File(param.getSavePath());
        // The rendered DOM is saved, at the path of the page's own URL under dir.
        FileUtil.writeString(html, localFile(dir, pageUrl, pageUrl), StandardCharsets.UTF_8);
        Document doc = Jsoup.parse(html, pageUrl);
        // Insertion-ordered set: a URL referenced twice downloads once, in the order images,
        // scripts, stylesheets.
        Set<String> resources = new LinkedHashSet<>();
        if (param.isDownloadImage()) {
            doc.select("img[src]").forEach(e -> resources.add(e.absUrl("src")));
        }
        if (param.isDownloadJs()) {
            doc.select("script[src]").forEach(e -> resources.add(e.absUrl("src")));
        }
        if (param.isDownloadCss()) {
            doc.select("link[rel=stylesheet][href]").forEach(e -> resources.add(e.absUrl("href")));
        }
        for (String resource : resources) {
            // absUrl gives an empty string for links it cannot resolve; those and any non-http(s)
            // scheme are skipped here.
            if (!StrUtil.startWithAny(resource, "http://", "https://")) {
                continue;
            }
            // Resources are fetched outside the browser, so its user agent, the page as Referer
            // and the store's cookies for that URL are copied onto each request.
            try (HttpResponse response = HttpRequest.get(resource)
                    .header("User-Agent", browser.userAgent())
                    .header("Referer", pageUrl)
                    .header("Cookie", browser.profile().cookieStore().cookies(resource).stream()
                            .map(c -> c.name() + "=" + c.value()).collect(Collectors.joining("; ")))
                    .execute()) {
                // Non-OK statuses and exceptions are only logged; the loop continues with the next
                // resource.
                if (response.isOk()) {
                    FileUtil.writeBytes(response.bodyBytes(), localFile(dir, resource, pageUrl));
                } else {
                    log.warn("资源下载失败 {}：{}", response.getStatus(), resource);
                }
            } catch (Exception e) {
                log.warn("资源下载失败：{}", resource, e);
            }
        }
    }

    /**
     * 关闭浏览器；之后 getBrowser() 为 null
     */
    public void close() {
        filters.values().forEach(Subscription::unsubscribe);
        filters.clear();
        // The field is nulled before closing, so a repeated close finds null and does nothing to
        // the browser.
        Browser current = browser;
        browser = null;
        if (current != null) {
            current.close();
        }
    }

    private static Pattern compile(String regex) {
        return StrUtil.isBlank(regex) ? null : Pattern.compile(regex);
    }

    private static String body(ResponseBytesReceived event) {
        // Bodies whose declared length exceeds 20 * 1024 * 1024 = 20971520 bytes become empty; a
        // missing charset falls back to UTF-8.
        if (event.contentLength() > MAX_BODY_LENGTH) {
            return "";
        }
        return new String(event.data(), event.charset() == null ? StandardCharsets.UTF_8 : event.charset());
    }

    /**
     * 网址对应的本地文件：与页面同站的按路径放在 dir 下，别的站放在 dir/主机名 下；以 / 结尾的路径存为 index.html
     */
    private static File localFile(File dir, String url, String pageUrl) {
        URL u = URLUtil.url(url);
        URL page = URLUtil.url(pageUrl);
        // An empty path becomes /, and then index.html.
        String path = StrUtil.blankToDefault(u.getPath(), "/");
        if (path.endsWith("/")) {
            path += "index.html";
        }
        // Example: /a/../b is stored as a/_/b.
        path = path.replace("..", "_");
        String site = u.getAuthority().equals(page.getAuthority()) ? "" : u.getAuthority().replace(':', '_') + "/";
        return new File(dir, site + StrUtil.removePrefix(path, "/"));
    }
}
