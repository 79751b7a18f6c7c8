/*
 * Tests DownloadService against a local HttpServer that serves an HTML page with a video tag, a
 * direct media response, a PDF, a page with no media and a two-page link list. The tests cover
 * single-link extraction, the parse-history entries it writes, list extraction with load-more, and
 * the per-site cookie on outgoing requests. Every context records the request's Cookie header in
 * lastCookie, so a test can see which site's cookie was sent.
 */
package com.obdavex.client.service;

import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.exceptions.HostNotSupportException;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.extractor.cookie.CookieManagerHelper;
import com.obdavex.extractor.videolist.VideoListExtractor;
import com.obdavex.extractor.videolist.VideoListExtractorManager;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DownloadServiceTest {

    private static HttpServer server;
    private static String base;
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private static volatile String lastCookie;

    @BeforeAll
    static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The relative source "media/clip.webm" must resolve against /watch to base +
        // "/media/clip.webm".
        serve("/watch", "text/html", "<html><head><title>Clip page</title></head><body>"
                + "<video controls><source src=\"media/clip.webm\" type=\"video/webm\"></video></body></html>");
        // The body is not real video. The video/mp4 content type alone should make the link count
        // as direct media.
        serve("/stream", "video/mp4", "not really mp4");
        serve("/files/doc.pdf", "application/pdf", "%PDF-1.4");
        serve("/empty", "text/html", "<html><body><p>no media here</p></body></html>");
        // Only /v/a.mp4 and the relative v/b.m3u8 point to media. /about should be skipped, and
        // the rel="next" link is the way to page 2.
        serve("/list", "text/html", "<html><head><title>My list</title></head><body>"
                + "<a href=\"/v/a.mp4\">First</a> <a href=\"/about\">About</a> <a href=\"v/b.m3u8\">Second</a>"
                + "<a rel=\"next\" href=\"/list?page=2\">下一页</a></body></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The HttpServer context matches by path prefix, so "/list?page=2" reaches the /list handler.
     * There the query swaps in a second page that repeats a.mp4 and adds c.mp4.
     */
    private static void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
            String page = body;
            if ("/list".equals(path) && "page=2".equals(exchange.getRequestURI().getQuery())) {
                page = "<html><body><a href=\"/v/a.mp4\">First</a><a href=\"/v/c.mp4\">Third</a></body></html>";
            }
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void pageAndDirectLinkGiveTheirMediaAndOthersAreRefused() throws Exception {
        DownloadService service = DownloadService.getInstance();

        VideoInfo page = service.extractVideo(base + "/watch");
        assertEquals(1, page.getVideoInfoItemList().size());
        assertEquals(base + "/media/clip.webm", page.getSelectedVideoInfoItem().getBaseUrl());
        assertEquals("webm", page.getSelectedVideoInfoItem().getFileExt());
        assertEquals("Clip page", page.getTitle());
        // The page URL is expected as the Referer header on the media download.
        assertEquals(base + "/watch", page.getDownloadConfig().getHeaders().get("Referer"));

        VideoInfo direct = service.extractVideo(base + "/stream");
        assertEquals(1, direct.getVideoInfoItemList().size());
        assertEquals(base + "/stream", direct.getSelectedVideoInfoItem().getBaseUrl());

        // A non-HTTP scheme is refused as an unsupported host. A page with no media is refused as
        // an illegal argument.
        assertThrows(HostNotSupportException.class, () -> service.extractVideo("ftp://127.0.0.1/a.mp4"));
        assertThrows(IllegalArgumentException.class, () -> service.extractVideo(base + "/empty"));

        // 每次解析都写一条解析历史
        List<ParseHistoryEntity> history = ParseHistoryService.getINSTANCE()
                .selectByFilter(new ParseHistoryQuery().setKeyword(base + "/watch").setPageSize(10));
        // The first matching entry is taken as the latest one, since history is returned newest
        // first, as ParseHistoryServiceTest checks.
        assertEquals("成功", history.get(0).getParseResult());
        assertEquals("Clip page", history.get(0).getTitle());
        assertNotNull(history.get(0).getParseEndTime());
        ParseHistoryEntity failed = ParseHistoryService.getINSTANCE()
                .selectByFilter(new ParseHistoryQuery().setKeyword(base + "/empty").setPageSize(10)).get(0);
        // The failed parse of /empty is still recorded, with a result text that begins with the
        // failure marker.
        assertTrue(failed.getParseResult().startsWith("失败"));
    }

    @Test
    void listPageGivesMediaLinksAndLoadMoreFollowsNextPage() throws Exception {
        String url = base + "/list";
        VideoListExtractor extractor = VideoListExtractorManager.getMatchExtractor(url).getNormalExtractor();
        DownloadService service = DownloadService.getInstance();

        VideoList list = service.extractVideoList(new UrlParseParam().setUrl(url), extractor);
        // The list keeps page order, drops /about and resolves v/b.m3u8 against /list. The
        // rel="next" link sets hasMore.
        assertEquals(List.of(base + "/v/a.mp4", base + "/v/b.m3u8"),
                list.getVideoListItemList().stream().map(VideoListItem::getPlayUrl).toList());
        assertEquals("First", list.getVideoListItemList().get(0).getTitle());
        assertEquals("My list", list.getTitle());
        assertTrue(list.getHasMore());

        // Page 2 repeats a.mp4, so only c.mp4 is appended, as the 3rd item with a 1-based index.
        // Page 2 has no next link, so hasMore ends false.
        service.extractMoreVideoList(list, extractor);
        assertEquals(List.of(base + "/v/a.mp4", base + "/v/b.m3u8", base + "/v/c.mp4"),
                list.getVideoListItemList().stream().map(VideoListItem::getPlayUrl).toList());
        assertEquals(3, list.getVideoListItemList().get(2).getIndex());
        assertFalse(list.getHasMore());
    }

    @Test
    void linkAnsweringAFileIsDownloadedAsItIs() throws Exception {
        VideoInfo file = DownloadService.getInstance().extractVideo(base + "/files/doc.pdf");
        assertEquals(base + "/files/doc.pdf", file.getSelectedVideoInfoItem().getBaseUrl());
        assertEquals("pdf", file.getSelectedVideoInfoItem().getFileExt());
        // With no page title to use, the title comes from the file name without its extension.
        assertEquals("doc", file.getTitle());
    }

    @Test
    void linkOfASiteSendsThatSitesCookie() throws Exception {
        // One cookie is set for bilibili and one for GENERIC. The only difference between the two
        // requests is the host name, so lastCookie shows which one was picked. Both are reset to
        // null in finally.
        CookieManagerHelper.setCookie(VideoHostEnum.bilibili, "site=bilibili");
        CookieManagerHelper.setCookie(VideoHostEnum.GENERIC, "site=generic");
        try {
            // www.bilibili.com 由测试的 hosts 文件（pom）指向 127.0.0.1
            DownloadService.getInstance().extractVideo(base.replace("127.0.0.1", "www.bilibili.com") + "/stream");
            assertEquals("site=bilibili", lastCookie);
            DownloadService.getInstance().extractVideo(base + "/stream");
            assertEquals("site=generic", lastCookie);
        } finally {
            CookieManagerHelper.setCookie(VideoHostEnum.bilibili, null);
            CookieManagerHelper.setCookie(VideoHostEnum.GENERIC, null);
        }
    }

    @Test
    void listCapturedByTheBrowserTakesThePageTitle() throws Exception {
        String url = base + "/list";
        // The page HTML is handed in already captured. The expected title "Captured list" differs
        // from the served "My list", so the title must come from this HTML and not from a new
        // fetch.
        VideoList list = new VideoList().setUrl(url)
                .setPage("<html><head><title>Captured list</title></head><body><a href=\"/v/a.mp4\">A</a></body></html>");
        DownloadService.getInstance().extractMoreVideoList(list, VideoListExtractorManager.getMatchExtractor(url).getBrowserExtractor());
        assertEquals("Captured list", list.getTitle());
    }
}
