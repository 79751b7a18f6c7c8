/*
 * Turns arbitrary http(s) URLs into download items and paged video lists without site-specific
 * rules. extract picks its source in a fixed order: a browser-captured response, then page HTML
 * already on the VideoInfo, then a URL that looks like media, and finally a live GET whose
 * Content-Type decides. Every media it finds goes through addMedia, where the first one becomes
 * the selected item and fixes the download headers. extractMoreVideoList gathers media links one
 * page per call and stores the next page's absolute URL as the list's start cursor. Media
 * detection throughout compares the URL path extension and the MIME type against the two extension
 * sets.
 */
package com.obdavex.extractor.extract;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.http.Header;
import cn.hutool.http.HttpResponse;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.common.utils.HttpHeaderUtil;
import com.obdavex.common.utils.UserAgentUtil;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.extractor.videolist.BrowserFilterExtractor;
import com.obdavex.extractor.videolist.VideoListExtractor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 通用提取器，服务任意 http(s) 页面（不写针对某个站点的提取器）：
 * 直接的媒体链接是一个条目；网页给出其中 &lt;video&gt;/&lt;source&gt;/og:video 的媒体；
 * 列表页给出其中指向媒体的链接，并沿“下一页”链接继续。
 * 浏览器路径里它的过滤器捕获媒体响应和网页文档。
 */
public class GenericExtractor extends BaseDownloadExtractor implements VideoListExtractor, BrowserFilterExtractor {

    /**
     * Includes the streaming manifests m3u8 and mpd, so those URLs count as media by extension
     * alone.
     */
    private static final Set<String> VIDEO_EXT = Set.of("mp4", "m4v", "webm", "mkv", "mov", "flv", "avi", "wmv", "ts", "m3u8", "mpd");
    /**
     * An item with one of these extensions is labelled with MP3 quality in addMedia.
     */
    private static final Set<String> AUDIO_EXT = Set.of("mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac");
    /** 捕获的请求头里下载时重放的那些（两种大小写） */
    private static final List<String> REPLAY_HEADERS = List.of("Referer", "referer", "Origin", "origin",
            "User-Agent", "user-agent", "Cookie", "cookie", "Authorization", "authorization");
    /** “下一页”链接的文字 */
    private static final String NEXT_TEXT_PATTERN = "(?i)^(下一页|下页|后一页|next|next page|next ›|next »|›|»|>)$";

    public static boolean isHttpUrl(String url) {
        return url != null && ReUtil.isMatch("(?i)^https?://[^\\s/]+.*", url.trim());
    }

    @Override
    public VideoHostEnum getVideoHostEnum() {
        return VideoHostEnum.GENERIC;
    }

    @Override
    public String extractId(String url) {
        // A 16-character MD5 hex of the trimmed URL, so the same link always yields the same id.
        return DigestUtil.md5Hex16(StrUtil.trim(url));
    }

    // ===================== 单个视频 =====================

    @Override
    public void extract(VideoInfo videoInfo) throws Exception {
        String url = videoInfo.getUrl();
        videoInfo.setVideoHostEnum(getVideoHostEnum().name());
        // An id the caller already set is kept.
        if (videoInfo.getVid() == null) {
            videoInfo.setVid(extractId(url));
        }
        NetworkFilterItem item = videoInfo.getNetworkFilterItem();
        if (item != null) {
            // 浏览器捕获的响应：媒体响应本身就是条目，网页文档则解析其中的媒体
            Map<String, String> headers = HttpHeaderUtil.filterHeaders(HttpHeaderUtil.parseHeader(item.getHeaders()), REPLAY_HEADERS);
            if (isMedia(item.getUrl(), item.getMimeType())) {
                addMedia(videoInfo, item.getUrl(), item.getMimeType(), headers);
            } else {
                // Page HTML already on videoInfo takes precedence over the captured response body.
                parsePage(videoInfo, StrUtil.blankToDefault(videoInfo.getPage(), item.getData()), url, headers);
            }
        } else if (StrUtil.isNotBlank(videoInfo.getPage())) {
            // No request is made here; the headers are still built for the later media downloads.
            parsePage(videoInfo, videoInfo.getPage(), url, requestHeaders(url));
        } else if (isMedia(url, null)) {
            addMedia(videoInfo, url, null, requestHeaders(url));
        } else {
            Map<String, String> headers = requestHeaders(url);
            // Only reached when the URL itself reveals nothing, so the response's Content-Type
            // decides between media, a plain file and an HTML page.
            try (HttpResponse response = get(url, headers)) {
                String contentType = response.header(Header.CONTENT_TYPE);
                if (isMedia(url, contentType)) {
                    addMedia(videoInfo, url, contentType, headers);
                } else if (!StrUtil.containsIgnoreCase(contentType, "html")) {
                    // 回答不是网页（如 PDF）：按原样下载，扩展名和文件名取自链接
                    VideoInfoItem file = DownloadHelper.createVideoInfoByUrl(url, null).getSelectedVideoInfoItem();
                    videoInfo.getVideoInfoItemList().add(file);
                    videoInfo.setSelectedVideoInfoItem(file);
                    // The headers that fetched the file are reused to download it.
                    videoInfo.getDownloadConfig().setHeaders(headers);
                } else {
                    parsePage(videoInfo, response.body(), url, headers);
                }
            }
        }
        // Fallback title from the selected item's file name without extension; for example
        // ".../clips/intro.mp4" gives "intro".
        if (StrUtil.isBlank(videoInfo.getTitle()) && videoInfo.hasItem()) {
            videoInfo.setTitle(FileUtil.mainName(urlPath(videoInfo.getSelectedVideoInfoItem().getBaseUrl())));
        }
    }

    private void parsePage(VideoInfo videoInfo, String html, String pageUrl, Map<String, String> headers) {
        // pageUrl is the base URI, so absUrl resolves relative src and href against it. A null
        // html parses as an empty document and adds nothing.
        Document document = Jsoup.parse(StrUtil.nullToEmpty(html), pageUrl);
        if (StrUtil.isBlank(videoInfo.getTitle())) {
            videoInfo.setTitle(pageTitle(document));
        }
        // 媒体请求带上页面作为来源
        Map<String, String> mediaHeaders = new LinkedHashMap<>(headers);
        mediaHeaders.put("Referer", pageUrl);
        // pageMedia keeps document order, so the first video on the page becomes the selected
        // item.
        for (Map.Entry<String, String> media : pageMedia(document).entrySet()) {
            addMedia(videoInfo, media.getKey(), media.getValue(), mediaHeaders);
        }
    }

    private void addMedia(VideoInfo videoInfo, String mediaUrl, String contentType, Map<String, String> headers) {
        String ext = mediaExt(mediaUrl, contentType);
        VideoQualityEnum quality = AUDIO_EXT.contains(ext) ? VideoQualityEnum.MP3 : VideoQualityEnum.QDEFAULT;
        VideoInfoItem item = new VideoInfoItem()
                .setBaseUrl(mediaUrl)
                .setFileExt(ext)
                .setVideoQualityEnum(quality)
                .setDisplayQuality(quality.getDescription());
        videoInfo.getVideoInfoItemList().add(item);
        // Only the first item sets the selection and download headers; later items are only
        // appended as alternatives.
        if (videoInfo.getSelectedVideoInfoItem() == null) {
            videoInfo.setSelectedVideoInfoItem(item);
            videoInfo.getDownloadConfig().setHeaders(headers);
        }
    }

    // ===================== 列表 =====================

    @Override
    public void extractMoreVideoList(VideoList videoList) throws Exception {
        if (StrUtil.isNotBlank(videoList.getPage())) {
            // 浏览器抓到的响应体：取条目和页面标题，分页仍按 HTTP 的游标
            Document document = Jsoup.parse(videoList.getPage(), videoList.getUrl());
            // Clearing the body makes the next call fetch over HTTP instead of parsing the same
            // text again. The cursor and hasMore are left as they were.
            videoList.setPage(null);
            if (StrUtil.isBlank(videoList.getTitle())) {
                videoList.setTitle(pageTitle(document));
            }
            addListItems(videoList, document);
            return;
        }
        String cursor = videoList.getStartCursor();
        // A blank or "0" cursor means the first page, so the list URL itself; otherwise the cursor
        // is the absolute URL of the page to load.
        String pageUrl = StrUtil.isBlank(cursor) || "0".equals(cursor) ? videoList.getUrl() : cursor;
        Document document = Jsoup.parse(getPage(pageUrl), pageUrl);
        if (StrUtil.isBlank(videoList.getTitle())) {
            videoList.setTitle(pageTitle(document));
        }
        addListItems(videoList, document);
        String next = nextPageUrl(document);
        // Paging stops when there is no next link or when a page names itself as next, which would
        // otherwise repeat forever.
        boolean hasMore = StrUtil.isNotBlank(next) && !next.equals(pageUrl);
        videoList.setHasMore(hasMore);
        if (hasMore) {
            videoList.setStartCursor(next);
        }
    }

    private void addListItems(VideoList videoList, Document document) {
        // Play URLs already in the list, so media seen on earlier pages or twice on this page is
        // added only once.
        Set<String> known = videoList.getVideoListItemList().stream()
                .map(VideoListItem::getPlayUrl).collect(Collectors.toSet());
        Map<String, String> url2Title = new LinkedHashMap<>();
        for (Element a : document.select("a[href]")) {
            String href = a.absUrl("href");
            if (isMedia(href, null)) {
                // Anchor text is preferred over the title attribute, and the first anchor for a
                // URL keeps its title.
                url2Title.putIfAbsent(href, StrUtil.blankToDefault(a.text().trim(), a.attr("title")));
            }
        }
        // Embedded media is added after the anchors with an empty title, so an anchor's text wins
        // for the same URL.
        pageMedia(document).keySet().forEach(src -> url2Title.putIfAbsent(src, ""));
        for (Map.Entry<String, String> entry : url2Title.entrySet()) {
            if (known.add(entry.getKey())) {
                // Example: a blank title for ".../v/clip01.mp4" becomes "clip01".
                String title = StrUtil.blankToDefault(entry.getValue(), FileUtil.mainName(urlPath(entry.getKey())));
                videoList.getVideoListItemList().add(new VideoListItem()
                        .setIndex(videoList.getVideoListItemList().size() + 1)
                        .setTitle(title)
                        .setPlayUrl(entry.getKey()));
            }
        }
    }

    private static String nextPageUrl(Document document) {
        // An explicit rel=next on a link or anchor is trusted before guessing from anchor text;
        // the rel~= regex matches "next" as a whole word inside the rel value.
        Element next = document.selectFirst("link[rel=next][href], a[rel~=(?i)\\bnext\\b][href]");
        if (next == null) {
            for (Element a : document.select("a[href]")) {
                // The whole trimmed text must match, so "Next" qualifies but "Next chapter" does
                // not; the first match in document order wins.
                if (ReUtil.isMatch(NEXT_TEXT_PATTERN, a.text().trim())) {
                    next = a;
                    break;
                }
            }
        }
        // jsoup's absUrl gives an empty string when the href cannot be resolved, which the hasMore
        // check treats as no next page.
        return next == null ? null : next.absUrl("href");
    }

    // ===================== 浏览器 =====================

    @Override
    public NetworkFilterRequest getNetworkFilterRequest(String url) {
        // 媒体响应直接成为条目，网页文档则从中找媒体或列表链接
        return new NetworkFilterRequest()
                .setUrl(url)
                .setResourceTypePattern("(?i)video|audio|mpegurl|dash|media|html|document")
                .setUserAgent(UserAgentUtil.edgeUserAgent);
    }

    /**
     * 同样的列表提取，但不是 BrowserFilterExtractor：用户主页提取因此直接走 HTTP，不先打开浏览器。
     */
    public VideoListExtractor httpListExtractor() {
        GenericExtractor self = this;
        return new VideoListExtractor() {
            @Override
            public VideoHostEnum getVideoHostEnum() {
                return self.getVideoHostEnum();
            }

            @Override
            public String extractId(String url) {
                return self.extractId(url);
            }

            @Override
            public void extractMoreVideoList(VideoList videoList) throws Exception {
                self.extractMoreVideoList(videoList);
            }
        };
    }

    // ===================== 工具 =====================

    /**
     * 页面里 &lt;video&gt;、&lt;source&gt;、og:video 的媒体地址（绝对地址）→ 声明的类型
     */
    private static Map<String, String> pageMedia(Document document) {
        Map<String, String> media = new LinkedHashMap<>();
        // Covers both a src on the video element and src on its nested source elements, with the
        // declared type attribute kept.
        for (Element e : document.select("video[src], video source[src]")) {
            putMedia(media, e.absUrl("src"), e.attr("type"));
        }
        // Matches og:video, og:video:url and og:video:secure_url. Each one takes the content of
        // the first og:video:type meta on the page as its type.
        for (Element e : document.select("meta[property~=^og:video(:url|:secure_url)?$][content]")) {
            putMedia(media, e.absUrl("content"), document.select("meta[property=og:video:type]").attr("content"));
        }
        return media;
    }

    private static void putMedia(Map<String, String> media, String url, String type) {
        // Non-http values, such as blob: or data: URLs or an empty string from an unresolvable
        // attribute, are dropped. The first type seen for a URL is kept, and an empty type is
        // stored as null.
        if (isHttpUrl(url)) {
            media.putIfAbsent(url, StrUtil.emptyToNull(type));
        }
    }

    private static String pageTitle(Document document) {
        // og:title wins over the title element; attr on an empty selection returns "", so the
        // fallback applies.
        String ogTitle = document.select("meta[property=og:title]").attr("content");
        return StrUtil.trim(StrUtil.blankToDefault(ogTitle, document.title()));
    }

    private static boolean isMedia(String url, String contentType) {
        String type = StrUtil.nullToEmpty(contentType).toLowerCase();
        // Examples: "application/vnd.apple.mpegurl" and "application/x-mpegURL" contain "mpegurl"
        // once lowercased; "application/dash+xml" is a DASH manifest.
        if (type.startsWith("video/") || type.startsWith("audio/") || type.contains("mpegurl") || type.contains("dash+xml")) {
            return true;
        }
        // Only the path is examined, so a query such as "?t=1" does not hide the extension.
        String ext = FileUtil.extName(urlPath(url)).toLowerCase();
        return VIDEO_EXT.contains(ext) || AUDIO_EXT.contains(ext);
    }

    /**
     * 下载条目的扩展名：先看链接，再看内容类型，默认 mp4
     */
    private static String mediaExt(String url, String contentType) {
        String ext = FileUtil.extName(urlPath(url)).toLowerCase();
        if (VIDEO_EXT.contains(ext) || AUDIO_EXT.contains(ext)) {
            return ext;
        }
        String type = StrUtil.nullToEmpty(contentType).toLowerCase();
        if (type.contains("mpegurl")) {
            return "m3u8";
        }
        if (type.contains("dash+xml")) {
            return "mpd";
        }
        // Example: "audio/mpeg; charset=x" gives subtype "mpeg", which becomes "mp3"; "audio/ogg"
        // gives "ogg"; "video/webm" gives "webm"; any other or missing type falls back to "mp4".
        String subType = StrUtil.subBefore(StrUtil.subAfter(type, "/", false), ";", false).trim();
        if (type.startsWith("audio/")) {
            return "mpeg".equals(subType) ? "mp3" : StrUtil.blankToDefault(subType, "mp3");
        }
        return "webm".equals(subType) ? "webm" : "mp4";
    }

    private static String urlPath(String url) {
        // An unparsable URL yields an empty path, so no extension matches and the URL is not
        // treated as media.
        try {
            return StrUtil.nullToEmpty(URLUtil.url(url).getPath());
        } catch (Exception e) {
            return "";
        }
    }
}
