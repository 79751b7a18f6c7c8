/*
 * Runs DownloadHelper end to end against a local HttpServer that is started once for the class.
 * The server offers two random byte files with Range support (one paced slowly, one at full speed)
 * and an HLS folder read from the temp directory. The tests cover ranged download with pause and
 * resume, the speed limit, unique file names for same-title tasks, clearing of progress on start,
 * and merging playlists through ffmpeg or by joining files. The shared ConfigUtil instance is
 * changed in setUp and by single tests, which set their values back in finally.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.io.FileUtil;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.DownloaderItemService;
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
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class DownloadHelperTest {

    /**
     * 1 MiB of seeded random bytes, served slowly so a download can be paused midway.
     */
    private static final byte[] MEDIA = new byte[1 << 20];
    /**
     * 5 << 19 is 2.5 MiB (2,621,440 bytes), served without pauses.
     */
    private static final byte[] BIG = new byte[5 << 19];
    /**
     * Every Range header the server received, across all tests.
     */
    private static final List<String> RANGES = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static String base;
    /**
     * Files under /hls/ on the server are read from here; the playlist tests write into it.
     */
    private static File hlsDir;

    @TempDir
    static Path tmp;

    @BeforeAll
    static void setUp() throws Exception {
        // Fixed seeds make the content repeatable, and the two arrays differ.
        new Random(1).nextBytes(MEDIA);
        new Random(2).nextBytes(BIG);
        hlsDir = tmp.resolve("hls").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 支持 Range 的媒体文件：慢速的与快速的
        server.createContext("/media/big.mp4", exchange -> serve(exchange, MEDIA, 25));
        server.createContext("/media/fast.mp4", exchange -> serve(exchange, BIG, 0));
        server.createContext("/hls/", exchange -> {
            // The request path after /hls/ names a file under hlsDir.
            File file = new File(hlsDir, exchange.getRequestURI().getPath().substring("/hls/".length()));
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // A cached pool serves concurrent range requests in parallel instead of one after another
        // on the server's single default thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Downloads land in tmp/save, which the first test checks as the file's parent folder.
        ConfigUtil.getInstance().setSaveFilePath(tmp.resolve("save").toString());
        ExtractorHelper.setCmdExecutor(new RemoteCmdExecutor());
    }

    private static void serve(HttpExchange exchange, byte[] data, int pauseMs) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = data.length - 1;
        if (range != null) {
            RANGES.add(range);
            // Parses "bytes=start-end" and "bytes=start-"; split with limit -1 keeps the empty
            // end, which then means the last byte. Example: "bytes=524288-" on MEDIA gives
            // 524288..1048575.
            String[] r = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(r[0]);
            end = r[1].isEmpty() ? end : Integer.parseInt(r[1]);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        // The length is end + 1 - start: for bytes=0-524287 that is 524288, with status 206 for a
        // range and 200 for the whole file.
        exchange.sendResponseHeaders(range == null ? 200 : 206, end + 1 - start);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes 32 KiB chunks, flushing and sleeping pauseMs after each; a 512 KiB range of
            // big.mp4 is 16 chunks, about 0.4 s at 25 ms.
            for (int i = start; i <= end; i += 32 * 1024) {
                out.write(data, i, Math.min(32 * 1024, end + 1 - i));
                out.flush();
                Thread.sleep(pauseMs);
            }
        } catch (IOException | InterruptedException e) {
            // 客户端暂停时断开
        }
        // Closed after a normal end and after a dropped client alike.
        exchange.close();
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    private static DownloaderItem item(String url) throws Exception {
        DownloaderItem item = new DownloaderItem();
        // Video info comes from DownloadService's extractVideo for the URL.
        item.setVideoInfo(DownloadService.getInstance().extractVideo(url));
        return item;
    }

    private static DownloaderItem item(String url, String title) {
        DownloaderItem item = new DownloaderItem();
        // Video info is built straight from URL and title, with no extraction; the title gives the
        // file name, as "playlist.mp4" below shows.
        item.setVideoInfo(DownloadHelper.createVideoInfoByUrl(url, title));
        return item;
    }

    /** 临时目录里 big.mp4 的临时文件的总大小 */
    private static long partBytes() {
        // Keeps files whose names start with "big.mp4.", the range temp files; listFiles returns
        // null for a missing folder, which counts as 0 bytes.
        File[] parts = new File(ConfigUtil.getInstance().getTempFileDir()).listFiles((dir, name) -> name.startsWith("big.mp4."));
        return parts == null ? 0 : Arrays.stream(parts).mapToLong(File::length).sum();
    }

    @Test
    void mediaIsDownloadedInRangesInTempFolderAndPausedOneResumes() throws Exception {
        // Changed for this test only and set back to 2 in finally.
        ConfigUtil.getInstance().setDownloadConcurrent(1);
        try {
            DownloaderItem item = item(base + "/media/big.mp4");
            Future<?> first = DownloadHelper.start(item, null);
            // Waits up to 200 × 20 ms = 4 s for at least 64 KiB in temp files, so the pause lands
            // midway through the download.
            for (int i = 0; i < 200 && partBytes() < 64 * 1024; i++) {
                Thread.sleep(20);
            }
            DownloadHelper.pause(item);
            // The first run's future ends after the pause; waiting on it lets the status and temp
            // files settle before the checks.
            first.get(10, TimeUnit.SECONDS);
            assertEquals(DownloadStatusEnum.TEMPSTOP, item.getDownloadStatusEnum());
            long kept = partBytes();
            // Some but not all bytes are kept: the temp files survive the pause.
            assertTrue(kept > 0 && kept < MEDIA.length, "partial " + kept);
            assertFalse(item.getFile().exists());
            // While paused, neither the final file nor any .part file is in the save folder; the
            // data lives only in the temp folder.
            assertEquals(0, item.getFile().getParentFile().list((dir, name) -> name.contains(".part")).length);

            // The same item is started again and continues from its temp files.
            DownloadHelper.start(item, null).get(30, TimeUnit.SECONDS);
            assertEquals(DownloadStatusEnum.FINISH, item.getDownloadStatusEnum(), item.getErrorMessage());
            assertEquals(tmp.resolve("save").toFile(), item.getFile().getParentFile());
            assertEquals("big.mp4", item.getFile().getName());
            assertArrayEquals(MEDIA, FileUtil.readBytes(item.getFile()));
            // 两个线程各下一段，继续时从各段已下载处续传
            assertTrue(RANGES.containsAll(List.of("bytes=0-524287", "bytes=524288-1048575")), RANGES.toString());
            // A resumed first range starts past 0 but still ends at 524287.
            assertTrue(RANGES.stream().anyMatch(r -> r.matches("bytes=[1-9]\\d*-524287")), RANGES.toString());
            // The temp files are gone after the merge.
            assertEquals(0, partBytes());
            // 下载结果记在这个链接的解析历史上
            assertEquals("已完成", ParseHistoryService.getINSTANCE()
                    .selectByFilter(new ParseHistoryQuery().setKeyword(base + "/media/big.mp4").setPageSize(1)).get(0).getDownloadStatus());
        } finally {
            ConfigUtil.getInstance().setDownloadConcurrent(2);
        }
    }

    @Test
    void speedLimitHoldsTheRateOverAllRanges() throws Exception {
        // Speed-limit choice 1, which the timing check takes as 1 MB/s; set back to 0 in finally.
        ConfigUtil.getInstance().setDownloadSpeedLimitSelected(1);
        try {
            DownloaderItem item = item(base + "/media/fast.mp4", "fast");
            long begin = System.currentTimeMillis();
            DownloadHelper.start(item, null).get(30, TimeUnit.SECONDS);
            assertArrayEquals(BIG, FileUtil.readBytes(item.getFile()));
            // Over 2000 ms shows the limit covers the total: limited per range, two 1.25 MiB
            // ranges at 1 MB/s would take only about 1.3 s.
            assertTrue(System.currentTimeMillis() - begin > 2000, "2.5 MB at 1 MB/s");
        } finally {
            ConfigUtil.getInstance().setDownloadSpeedLimitSelected(0);
        }
    }

    @Test
    void sameTitlesStartedTogetherGetTheirOwnFiles() throws Exception {
        DownloaderItem a = item(base + "/media/fast.mp4", "twin");
        DownloaderItem b = item(base + "/media/fast.mp4", "twin");
        // The second task starts before the first finishes, so its name is chosen while the other
        // is running.
        Future<?> first = DownloadHelper.start(a, null);
        DownloadHelper.start(b, null).get(30, TimeUnit.SECONDS);
        first.get(30, TimeUnit.SECONDS);
        // The same title twice must not share a file, and both contents must be complete.
        assertNotEquals(a.getFile(), b.getFile());
        assertArrayEquals(BIG, FileUtil.readBytes(a.getFile()));
        assertArrayEquals(BIG, FileUtil.readBytes(b.getFile()));
        // 暂停着的同名任务（还会续传到它的文件）也占着名字
        DownloaderItem held = item(base + "/media/fast.mp4", "held");
        // held is only stored, never started: a paused record that points at held.mp4.
        held.setFile(new File(a.getFile().getParentFile(), "held.mp4"));
        held.setDownloadStatusEnum(DownloadStatusEnum.TEMPSTOP);
        DownloaderItemService.getINSTANCE().update(held);
        DownloaderItem c = item(base + "/media/fast.mp4", "held");
        DownloadHelper.start(c, null).get(30, TimeUnit.SECONDS);
        // The stored record is removed as soon as c finishes.
        DownloaderItemService.getINSTANCE().delete(held);
        // c's title would give held.mp4, which the paused record holds, so c gets another name.
        assertNotEquals(held.getFile(), c.getFile());
    }

    @Test
    void startResetsProgressAndSize() throws Exception {
        // An item with no video info ends in FAIL, but start still clears its old progress and
        // size.
        DownloaderItem item = new DownloaderItem();
        item.setDownloadProcess("100%");
        item.setSize("1 MB");
        DownloadHelper.start(item, null).get(10, TimeUnit.SECONDS);
        assertEquals(DownloadStatusEnum.FAIL, item.getDownloadStatusEnum());
        assertNull(item.getDownloadProcess());
        assertNull(item.getSize());
    }

    @Test
    void m3u8PlaylistBecomesOnePlayableFile() throws Exception {
        assumeTrue(ffmpegFound(), "ffmpeg is not installed");
        FileUtil.mkdir(hlsDir);
        // ffmpeg writes 3 s of H.264 video and AAC audio as HLS with 1-second segments (keyframe
        // every 10 frames at 10 fps) and lists every segment (-hls_list_size 0).
        Process make = new ProcessBuilder(ScriptHelper.getFfmpegPath(), "-hide_banner", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=3",
                "-c:v", "libx264", "-g", "10", "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
                new File(hlsDir, "index.m3u8").getAbsolutePath()).redirectErrorStream(true).start();
        // The process output becomes the failure message.
        assertEquals(0, make.waitFor(), new String(make.getInputStream().readAllBytes()));
        // More than one .ts segment, so merging is really exercised.
        assertTrue(hlsDir.list((dir, name) -> name.endsWith(".ts")).length > 1);

        DownloaderItem item = item(base + "/hls/index.m3u8", "playlist");
        DownloadHelper.start(item, null).get(60, TimeUnit.SECONDS);

        assertEquals(DownloadStatusEnum.FINISH, item.getDownloadStatusEnum(), item.getErrorMessage());
        assertEquals("playlist.mp4", item.getFile().getName());
        String meta = FfmpegUtil.extractMediaMetaStr(item.getFile().getAbsolutePath());
        assertTrue(meta.contains("Video: h264") && meta.contains("Audio: aac"), meta);
        // A duration of 2 or 3 s is accepted for the merged file.
        assertTrue(meta.matches("(?s).*Duration: 00:00:0[23].*"), meta);
    }

    @Test
    void playlistIsFileMergedWhenTickedOrWhenFfmpegFails() throws Exception {
        assumeTrue(ffmpegFound(), "ffmpeg is not installed");
        // Two text "segments" that are not media: joining the bytes gives "one,two.", while ffmpeg
        // cannot merge them.
        FileUtil.writeUtf8String("one,", new File(hlsDir, "plain/a.ts"));
        FileUtil.writeUtf8String("two.", new File(hlsDir, "plain/b.ts"));
        FileUtil.writeUtf8String("#EXTM3U\n#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n#EXT-X-ENDLIST\n", new File(hlsDir, "plain/list.m3u8"));
        try {
            // 勾选了文件合并（不靠失败后的改用）；没勾选时 ffmpeg 合成失败，改用文件合并
            for (boolean ticked : new boolean[]{true, false}) {
                // ticked true forces the file merge with the fallback off; ticked false leaves the
                // merge to ffmpeg with the fallback on, so the file merge only follows ffmpeg's
                // failure.
                ConfigUtil.getInstance().setTsMergeFailAutoFileMerge(!ticked);
                DownloaderItem item = item(base + "/hls/plain/list.m3u8", "merged-" + ticked);
                item.getVideoInfo().getDownloadConfig().setMustFileMerge(ticked);
                DownloadHelper.start(item, null).get(30, TimeUnit.SECONDS);
                assertEquals(DownloadStatusEnum.FINISH, item.getDownloadStatusEnum(), item.getErrorMessage());
                // Either way the output is the plain join of a.ts then b.ts.
                assertEquals("one,two.", FileUtil.readUtf8String(item.getFile()));
            }
        } finally {
            // The fallback is switched back on.
            ConfigUtil.getInstance().setTsMergeFailAutoFileMerge(true);
        }
    }

    /**
     * getFfmpegPath throws IllegalStateException when no ffmpeg is found; that becomes false, and
     * the test is skipped.
     */
    static boolean ffmpegFound() {
        try {
            ScriptHelper.getFfmpegPath();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
