package com.obdavex.downloader.donwloader;

import cn.hutool.core.io.FileUtil;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.ParseHistoryService;
import com.obdavex.client.service.RemoteCmdExecutor;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.extractor.extract.ExtractorHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class DownloadHelperTest {

    private static final byte[] MEDIA = new byte[1 << 20];
    private static final List<String> RANGES = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static String base;
    private static File hlsDir;

    @TempDir
    static Path tmp;

    @BeforeAll
    static void setUp() throws Exception {
        new Random(1).nextBytes(MEDIA);
        hlsDir = tmp.resolve("hls").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 慢速发送、支持 Range 的媒体文件
        server.createContext("/media/big.mp4", DownloadHelperTest::serveMedia);
        server.createContext("/hls/", exchange -> {
            File file = new File(hlsDir, exchange.getRequestURI().getPath().substring("/hls/".length()));
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ConfigUtil.getInstance().setSaveFilePath(tmp.resolve("save").toString());
        ExtractorHelper.setCmdExecutor(new RemoteCmdExecutor());
    }

    private static void serveMedia(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        if (range != null) {
            RANGES.add(range);
            start = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (MEDIA.length - 1) + "/" + MEDIA.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(range == null ? 200 : 206, MEDIA.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = start; i < MEDIA.length; i += 32 * 1024) {
                out.write(MEDIA, i, Math.min(32 * 1024, MEDIA.length - i));
                out.flush();
                Thread.sleep(25);
            }
        } catch (IOException | InterruptedException e) {
            // 客户端暂停时断开
        }
        exchange.close();
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    private static DownloaderItem item(String url) throws Exception {
        DownloaderItem item = new DownloaderItem();
        item.setVideoInfo(DownloadService.getInstance().extractVideo(url));
        return item;
    }

    @Test
    void mediaIsDownloadedIntoSaveFolderAndPausedOneResumes() throws Exception {
        DownloaderItem item = item(base + "/media/big.mp4");
        Future<?> first = DownloadHelper.start(item, null);
        File part = null;
        for (int i = 0; i < 200 && (part == null || part.length() < 64 * 1024); i++) {
            Thread.sleep(20);
            part = item.getFile() == null ? null : new File(item.getFile().getPath() + ".part");
        }
        DownloadHelper.pause(item);
        first.get(10, TimeUnit.SECONDS);
        assertEquals(DownloadStatusEnum.TEMPSTOP, item.getDownloadStatusEnum());
        long kept = part.length();
        assertTrue(kept > 0 && kept < MEDIA.length, "partial " + kept);
        assertFalse(item.getFile().exists());

        DownloadHelper.start(item, null).get(30, TimeUnit.SECONDS);
        assertEquals(DownloadStatusEnum.FINISH, item.getDownloadStatusEnum(), item.getErrorMessage());
        assertEquals(tmp.resolve("save").toFile(), item.getFile().getParentFile());
        assertEquals("big.mp4", item.getFile().getName());
        assertArrayEquals(MEDIA, FileUtil.readBytes(item.getFile()));
        assertEquals(List.of("bytes=" + kept + "-"), RANGES);
        assertFalse(part.exists());
        // 下载结果记在这个链接的解析历史上
        assertEquals("已完成", ParseHistoryService.getINSTANCE()
                .selectByFilter(new ParseHistoryQuery().setKeyword(base + "/media/big.mp4").setPageSize(1)).get(0).getDownloadStatus());
    }

    @Test
    void m3u8PlaylistBecomesOnePlayableFile() throws Exception {
        assumeTrue(ffmpegFound(), "ffmpeg is not installed");
        FileUtil.mkdir(hlsDir);
        Process make = new ProcessBuilder(ScriptHelper.getFfmpegPath(), "-hide_banner", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=3",
                "-c:v", "libx264", "-g", "10", "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
                new File(hlsDir, "index.m3u8").getAbsolutePath()).redirectErrorStream(true).start();
        assertEquals(0, make.waitFor(), new String(make.getInputStream().readAllBytes()));
        assertTrue(hlsDir.list((dir, name) -> name.endsWith(".ts")).length > 1);

        DownloaderItem item = new DownloaderItem();
        item.setVideoInfo(DownloadHelper.createVideoInfoByUrl(base + "/hls/index.m3u8", "playlist"));
        DownloadHelper.start(item, null).get(60, TimeUnit.SECONDS);

        assertEquals(DownloadStatusEnum.FINISH, item.getDownloadStatusEnum(), item.getErrorMessage());
        assertEquals("playlist.mp4", item.getFile().getName());
        String meta = FfmpegUtil.extractMediaMetaStr(item.getFile().getAbsolutePath());
        assertTrue(meta.contains("Video: h264") && meta.contains("Audio: aac"), meta);
        assertTrue(meta.matches("(?s).*Duration: 00:00:0[23].*"), meta);
    }

    static boolean ffmpegFound() {
        try {
            ScriptHelper.getFfmpegPath();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
