/*
 * Runs downloads of DownloaderItems on a background executor, keeping one Task per item in TASKS
 * by object identity; pause and cancel reach a running download only through that Task's stop
 * flag, its open connections and its ffmpeg process. run chooses the route: inline text, a
 * playlist through ffmpeg or segment concatenation, separate video and audio merged by ffmpeg, or
 * plain HTTP, possibly in parallel ranges. Intermediate files sit in the temp directory under
 * names derived from the target path, so a later start resumes them and cancel or completion
 * deletes them. Status changes are persisted and passed to the listener.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.digest.DigestUtil;
import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.client.service.ParseHistoryService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.utils.UserAgentUtil;
import com.obdavex.extractor.extract.ExtractorHelper;
import lombok.extern.slf4j.Slf4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * 下载：由一个直接链接建 VideoInfo，以及下载引擎。
 * <p>
 * 引擎（主界面的下载服务驱动它）：{@link #start} 在后台把一个 DownloaderItem 下载到保存目录，{@link #pause} 暂停（保留已下载的部分，
 * 再次 start 时用 Range 续传），{@link #cancel} 取消（删除已下载的部分），{@link #retry} 重新开始。状态与进度写在 DownloaderItem 上，
 * 每次变化调用 start 时给的 listener（在下载线程里调用，界面更新需自行转到 EDT）。
 * 下载中的文件写在设置的临时目录里，完成后移到保存位置（不覆盖已有的文件）。
 * m3u8/mpd 由 ffmpeg 下载并合成一个 mp4（勾选了文件合并的 m3u8 把分片首尾相接）；选中的视频条目旁有单独的音频条目（MP3）时，两者分别下载后用 ffmpeg 合并。
 * ffmpeg 通过 ExtractorHelper 的命令执行器运行。
 */
@Slf4j
public class DownloadHelper {

    /**
     * Limits for every HttpURLConnection made by open; a read that stalls longer than 60 seconds
     * fails the download.
     */
    private static final int CONNECT_TIMEOUT_MS = 20_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Minimum gap between progress updates from copy, shared by all connections of one task
     * through Task.lastReport.
     */
    private static final long PROGRESS_INTERVAL_MS = 300;
    /** 设置里限速的选项（MB/s），0 不限 */
    private static final long[] SPEED_LIMITS_MB = {0, 1, 2, 5, 10, 20};

    /** 正在运行（或正在停下）的任务，按 DownloaderItem 对象本身登记 */
    private static final Map<DownloaderItem, Task> TASKS = Collections.synchronizedMap(new IdentityHashMap<>());

    private DownloadHelper() {
    }

    /**
     * 一个直接资源链接的 VideoInfo：一个条目，链接即下载地址。
     *
     * @param title 标题，为空时用链接里的文件名
     */
    public static VideoInfo createVideoInfoByUrl(String url, String title) {
        String path = urlPath(url);
        VideoInfoItem item = new VideoInfoItem()
                .setBaseUrl(url)
                .setFileExt(FileUtil.extName(path).toLowerCase())
                .setVideoQualityEnum(VideoQualityEnum.QDEFAULT)
                .setDisplayQuality(VideoQualityEnum.QDEFAULT.getDescription());
        // vid is a 16-hex MD5 of the URL, so the same link always gets the same vid.
        VideoInfo videoInfo = new VideoInfo()
                .setUrl(url)
                .setTitle(StrUtil.blankToDefault(title, FileUtil.mainName(path)))
                .setVid(DigestUtil.md5Hex16(StrUtil.nullToEmpty(url)))
                .setVideoHostEnum(VideoHostEnum.GENERIC.name())
                .setSelectedVideoInfoItem(item);
        // The item is both the selected one and the only list entry, so code reading either sees
        // the same item.
        videoInfo.getVideoInfoItemList().add(item);
        return videoInfo;
    }

    // ============================ 引擎 ============================

    /**
     * 在后台开始下载，或从暂停处继续。已在下载的任务不会重复开始。
     * 保存位置是 item.getFile()；为空时按设置（保存目录、路径与文件名格式）算出并写回 item。
     *
     * @param listener 状态或进度变化时调用，可为 null
     * @return 下载结束（完成、失败、暂停或取消）时完成
     */
    public static Future<?> start(DownloaderItem item, Consumer<DownloaderItem> listener) {
        // The TASKS lock makes check-and-register atomic, so two quick starts cannot launch two
        // runs for one item.
        synchronized (TASKS) {
            Task old = TASKS.get(item);
            // A task with no stop requested is still running and is returned as is; one asked to
            // stop but not yet finished becomes previous, and the new run waits for it.
            if (old != null && old.stopAs == null) {
                return old.future;
            }
            Task task = new Task(item, listener, old);
            // put replaces the stopping task in the map; that task's finally uses remove(item,
            // task), which leaves this new entry in place.
            TASKS.put(item, task);
            item.setErrorMessage(null);
            item.setDownloadProcess(null);
            item.setSize(null);
            // Error, progress and size were cleared above and NONE replaces the old FAIL or
            // TEMPSTOP before the executor runs the task.
            changeStatus(task, DownloadStatusEnum.NONE);
            // run never reads its own future, so assigning it after submit is enough; a later
            // start reads it as previous.future.
            task.future = GlobalExecutor.getWaitExecutor().submit(() -> run(task));
            return task.future;
        }
    }

    /**
     * 暂停：停止传输，保留已下载的部分，状态为 TEMPSTOP
     */
    public static void pause(DownloaderItem item) {
        stop(item, DownloadStatusEnum.TEMPSTOP);
    }

    /**
     * 取消：停止传输并删除已下载的部分，状态为 CANCEL
     */
    public static void cancel(DownloaderItem item) {
        stop(item, DownloadStatusEnum.CANCEL);
    }

    /**
     * 失败或取消后重新下载（已下载的部分还在时续传）
     */
    public static Future<?> retry(DownloaderItem item, Consumer<DownloaderItem> listener) {
        // For plain HTTP downloads fetch resumes from the lengths of the part files left behind;
        // file-merged playlists are written again from the start.
        return start(item, listener);
    }

    private static void stop(DownloaderItem item, DownloadStatusEnum status) {
        Task task = TASKS.get(item);
        if (task != null) {
            // Stopping aborts the transfer; run then ends in its catch block, where a cancel
            // deletes the part files.
            task.stop(status);
            // changeStatus lets this through because status equals stopAs, and ignores any later
            // status the run tries to set.
            changeStatus(task, status);
        } else {
            // 没在下载（例如已暂停）：直接改状态
            if (status == DownloadStatusEnum.CANCEL) {
                // No run holds the part files now, so cancel deletes them here.
                deleteParts(item.getFile());
            }
            item.setDownloadStatusEnum(status);
            persist(item);
        }
    }

    /**
     * Body of one download on an executor thread; every outcome reaches the finally block, which
     * unregisters the task, persists the item and records FINISH or FAIL in the parse history.
     */
    private static void run(Task task) {
        DownloaderItem item = task.item;
        if (task.previous != null) {
            // 上一次的下载还在停下，等它放开临时文件
            try {
                // get blocks until the earlier run has left its finally, so the two never write
                // the same part files.
                task.previous.future.get();
            } catch (Exception ignore) {
                // 上一次的结果不影响这一次
            }
        }
        try {
            VideoInfo videoInfo = item.getVideoInfo();
            VideoInfoItem selected = videoInfo == null ? null : videoInfo.getSelectedVideoInfoItem();
            if (selected == null) {
                throw new IllegalArgumentException("没有可下载的条目");
            }
            // targetFile looks at TASKS for names in use, so choosing and recording the name under
            // the same lock keeps two runs from picking one file.
            synchronized (TASKS) {
                // 还没有保存位置，或那里已有别的文件（不覆盖）时选一个
                if (item.getFile() == null || item.getFile().exists()) {
                    // A file already at the recorded location makes targetFile choose a fresh name
                    // such as "clip (1).mp4" rather than overwrite it.
                    item.setFile(targetFile(videoInfo));
                }
            }
            File target = item.getFile();
            // Both directories are created before any write; the temp dir holds every intermediate
            // file.
            FileUtil.mkParentDirs(target);
            FileUtil.mkdir(ConfigUtil.getInstance().getTempFileDir());
            // These headers go on every HTTP request and to ffmpeg as -headers; null leaves only
            // the default User-Agent.
            Map<String, String> headers = videoInfo.getDownloadConfig() == null ? null : videoInfo.getDownloadConfig().getHeaders();
            VideoInfoItem audio = separateAudio(videoInfo, selected);
            // 先写到临时目录里，完成后移到保存位置
            File result = part(target, ".part");
            // Items carrying text are written as they are, with no network access.
            if (selected.getTextContent() != null) {
                FileUtil.writeUtf8String(selected.getTextContent(), result);
            } else if (isPlaylist(selected)) {
                // 勾选了文件合并时分片首尾相接；否则 ffmpeg 合成，失败且设置了自动改用文件合并时也改用文件合并
                boolean fileMerge = isM3u8(selected) && videoInfo.getDownloadConfig() != null && videoInfo.getDownloadConfig().isMustFileMerge();
                if (!fileMerge) {
                    // ffmpeg reads the remote playlist and remuxes it itself, so this phase shows
                    // VIDEO_MERGE rather than DOWNLOADING.
                    changeStatus(task, DownloadStatusEnum.VIDEO_MERGE);
                    // The target's extension goes last, e.g. clip.mp4.<hash>.part.mp4, because
                    // ffmpeg chooses the output format from the file extension.
                    result = part(target, ".part." + FileUtil.extName(target));
                    List<String> args = new ArrayList<>(ffmpegHeaderArgs(headers));
                    // -c copy remuxes the streams without re-encoding.
                    args.addAll(List.of("-i", selected.getBaseUrl(), "-c", "copy", result.getAbsolutePath()));
                    try {
                        runFfmpeg(task, args);
                    } catch (Exception e) {
                        // Falls back only when the failure was not a pause or cancel, the list is
                        // m3u8 and the automatic file-merge setting is on; otherwise the error
                        // propagates.
                        fileMerge = task.stopAs == null && isM3u8(selected) && ConfigUtil.getInstance().isTsMergeFailAutoFileMerge();
                        if (!fileMerge) {
                            throw e;
                        }
                        log.warn("ffmpeg merge fail, use file merge: {}", item.getTitle(), e);
                    }
                }
                if (fileMerge) {
                    changeStatus(task, DownloadStatusEnum.DOWNLOADING);
                    // File merge writes to the plain .part name, replacing anything already there.
                    result = part(target, ".part");
                    fileMerge(task, selected.getBaseUrl(), headers, result);
                }
            } else if (audio != null) {
                // Video and audio get separate part files, so each one resumes on its own.
                File videoPart = part(target, ".video.part");
                File audioPart = part(target, ".audio.part");
                changeStatus(task, DownloadStatusEnum.VIDEO_DOWNLOADING);
                httpDownload(task, selected.getBaseUrl(), headers, videoPart);
                changeStatus(task, DownloadStatusEnum.AUDIO_DOWNLOADING);
                httpDownload(task, audio.getBaseUrl(), headers, audioPart);
                changeStatus(task, DownloadStatusEnum.AV_MERGE);
                result = part(target, ".part." + FileUtil.extName(target));
                // Takes the first video stream of the first input and the first audio stream of
                // the second, copying both.
                runFfmpeg(task, List.of("-i", videoPart.getAbsolutePath(), "-i", audioPart.getAbsolutePath(),
                        "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", result.getAbsolutePath()));
            } else {
                changeStatus(task, DownloadStatusEnum.DOWNLOADING);
                httpDownload(task, selected.getBaseUrl(), headers, result);
            }
            // A stop that arrived after the last transfer still prevents the move.
            task.checkStop();
            // 不覆盖已有的文件
            Files.move(result.toPath(), target.toPath());
            // Removes the intermediates still in the temp dir, such as video, audio and range
            // piece files; the result has already left that directory.
            deleteParts(target);
            // The size is read from the moved file, replacing the estimate written during
            // transfer.
            item.setSize(FileUtil.readableFileSize(target.length()));
            item.setDownloadProcess("100%");
            changeStatus(task, DownloadStatusEnum.FINISH);
        } catch (Exception e) {
            // stopAs set means the exception came from the stop itself (a disconnected stream, a
            // destroyed process or checkStop), so it is not reported as a failure.
            if (task.stopAs != null) {
                if (task.stopAs == DownloadStatusEnum.CANCEL) {
                    deleteParts(item.getFile());
                }
                // Set directly; listeners are told now and the finally block persists it.
                item.setDownloadStatusEnum(task.stopAs);
                notifyChange(task);
            } else {
                log.warn("download fail: {}", item.getTitle(), e);
                // An exception without a message shows its class name, e.g. NullPointerException.
                item.setErrorMessage(StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
                changeStatus(task, DownloadStatusEnum.FAIL);
            }
        } finally {
            // Two-argument remove drops the entry only if it still maps to this task; a newer
            // start for the same item has already replaced it.
            TASKS.remove(item, task);
            persist(item);
            DownloadStatusEnum status = item.getDownloadStatusEnum();
            if (status == DownloadStatusEnum.FINISH || status == DownloadStatusEnum.FAIL) {
                // Pause and cancel leave the parse history as it was.
                updateParseHistory(item);
            }
        }
    }

    /**
     * 按设置算出保存位置：保存目录（解析时指定的优先） / [路径格式] / [分组] / 文件名.扩展名，
     * 与已有的文件或还没下完的任务重名时加 (1)、(2)…（调用方持有 TASKS 的锁）
     * 格式里可用 {title} {author} {host} {vid} {quality} {date}。
     */
    private static File targetFile(VideoInfo videoInfo) {
        ConfigUtil config = ConfigUtil.getInstance();
        String destDir = videoInfo.getDownloadConfig() == null ? null : videoInfo.getDownloadConfig().getDestDir();
        File dir = new File(StrUtil.blankToDefault(destDir, config.getSaveFilePath()));
        // With all downloads in one directory, neither the path format nor the group name adds
        // subdirectories.
        if (!config.isAllDownloadOneDir()) {
            if (config.isOpenFilePathFormat() && StrUtil.isNotBlank(config.getFilePathFormat())) {
                // Placeholders are filled before splitting, so a / or \ inside a value also
                // creates a directory; each segment is sanitized on its own, e.g.
                // "{host}/{author}" gives <dir>/GENERIC/<author> for a direct link.
                for (String segment : StrUtil.splitTrim(format(config.getFilePathFormat(), videoInfo).replace('\\', '/'), '/')) {
                    dir = new File(dir, sanitize(segment));
                }
            }
            if (videoInfo.getDownloadConfig() != null && StrUtil.isNotBlank(videoInfo.getDownloadConfig().getGroupName())) {
                dir = new File(dir, sanitize(videoInfo.getDownloadConfig().getGroupName()));
            }
        }
        String name = config.isOpenFileNameFormat() && StrUtil.isNotBlank(config.getFileNameFormat())
                ? format(config.getFileNameFormat(), videoInfo)
                : StrUtil.blankToDefault(videoInfo.getTitle(), videoInfo.getVid());
        // Cut to 120 characters after sanitizing, before the extension and any " (n)" suffix are
        // added.
        name = StrUtil.sub(sanitize(name), 0, 120);
        String ext = outputExt(videoInfo.getSelectedVideoInfoItem());
        File file = new File(dir, name + "." + ext);
        // Tries "name (1).ext", "name (2).ext" and so on until taken reports the name free.
        for (int i = 1; taken(file); i++) {
            file = new File(dir, name + " (" + i + ")." + ext);
        }
        return file;
    }

    /**
     * 已有文件，或正在下载、以及暂停/失败后还会续传的任务占着的名字（它们的临时文件也按这个名字）
     */
    private static boolean taken(File file) {
        // listAll is scanned again for each candidate name, so the loop in targetFile costs one
        // scan per suffix tried.
        return file.exists() || TASKS.keySet().stream().anyMatch(i -> file.equals(i.getFile()))
                || DownloaderItemService.getINSTANCE().listAll().stream()
                .anyMatch(i -> i.getDownloadStatusEnum() != DownloadStatusEnum.FINISH && file.equals(i.getFile()));
    }

    /**
     * Plain text substitution: unknown placeholders stay as written, and {date} is
     * DateUtil.today() at the time the name is chosen.
     */
    private static String format(String pattern, VideoInfo videoInfo) {
        VideoInfoItem item = videoInfo.getSelectedVideoInfoItem();
        return pattern.replace("{title}", StrUtil.nullToEmpty(videoInfo.getTitle()))
                .replace("{author}", StrUtil.nullToEmpty(videoInfo.getAuthor()))
                .replace("{host}", StrUtil.nullToEmpty(videoInfo.getVideoHostEnum()))
                .replace("{vid}", StrUtil.nullToEmpty(videoInfo.getVid()))
                .replace("{quality}", item == null ? "" : StrUtil.nullToEmpty(item.getDisplayQuality()))
                .replace("{date}", DateUtil.today());
    }

    /**
     * Non-strict, so spaces in titles and directory names are kept.
     */
    private static String sanitize(String name) {
        return com.obdavex.common.utils.FileUtil.sanitizeName(name, false);
    }

    private static String outputExt(VideoInfoItem item) {
        String ext = item == null ? "" : StrUtil.nullToEmpty(item.getFileExt()).toLowerCase();
        // E.g. an m3u8 or mpd item gives mp4, ts gives mp4, webm stays webm, and an empty
        // extension gives mp4.
        if (isPlaylist(item) || "ts".equals(ext)) {
            return "mp4";
        }
        return StrUtil.blankToDefault(ext, "mp4");
    }

    private static boolean isPlaylist(VideoInfoItem item) {
        if (item == null || item.getBaseUrl() == null) {
            return false;
        }
        return isM3u8(item) || "mpd".equalsIgnoreCase(item.getFileExt()) || ReUtil.contains("(?i)\\.mpd$", urlPath(item.getBaseUrl()));
    }

    private static boolean isM3u8(VideoInfoItem item) {
        // No null check here; every caller passes an item already known to have a base URL.
        return "m3u8".equalsIgnoreCase(item.getFileExt()) || ReUtil.contains("(?i)\\.m3u8$", urlPath(item.getBaseUrl()));
    }

    /**
     * 选中的是视频、另有单独的音频条目（MP3）时，那就是它的音轨
     */
    private static VideoInfoItem separateAudio(VideoInfo videoInfo, VideoInfoItem selected) {
        // Playlists, a null quality and any quality declared after QDEFAULT in VideoQualityEnum
        // never get a separate audio track.
        if (selected.getVideoQualityEnum() == null || selected.getVideoQualityEnum().ordinal() > VideoQualityEnum.QDEFAULT.ordinal()
                || isPlaylist(selected)) {
            return null;
        }
        // The first other MP3 item with a URL is used.
        return videoInfo.getVideoInfoItemList().stream()
                .filter(i -> i != selected && i.getVideoQualityEnum() == VideoQualityEnum.MP3 && StrUtil.isNotBlank(i.getBaseUrl()))
                .findFirst().orElse(null);
    }

    /**
     * HTTP 下载到 part。设置的线程数大于 1、服务器给出长度并支持 Range 时分段同时下载，每段写在自己的文件（part.起点-终点）里，
     * 都下完后按顺序拼成 part；否则一个连接下载。已有内容时用 Range 续传（服务器不支持时从头下载）。
     */
    private static void httpDownload(Task task, String url, Map<String, String> headers, File part) throws Exception {
        // The setting is an exponent: 0 gives one connection, 2 gives four.
        int threads = 1 << ConfigUtil.getInstance().getDownloadConcurrent();
        // Only multi-connection downloads probe the length; a total of 0 or -1 falls back to one
        // connection.
        long total = threads > 1 ? rangeLength(task, url, headers) : -1;
        // Reset on each call, because the video and audio downloads of one task share these
        // counters.
        task.done.set(0);
        task.total = total;
        if (total <= 0) {
            fetch(task, url, headers, part, 0, -1);
            return;
        }
        // Ceiling division: a total of 10 with 4 threads gives size 3 and the pieces 0-2, 3-5, 6-8
        // and 9-9.
        long size = (total + threads - 1) / threads;
        List<File> pieces = new ArrayList<>();
        List<Callable<Object>> jobs = new ArrayList<>();
        for (long from = 0; from < total; from += size) {
            long start = from;
            long end = Math.min(total, from + size) - 1;
            // Piece names carry their byte range, so a retry with the same thread count finds them
            // and resumes each one.
            File piece = new File(part.getPath() + "." + start + "-" + end);
            pieces.add(piece);
            jobs.add(() -> {
                fetch(task, url, headers, piece, start, end);
                return null;
            });
        }
        // One thread per piece; invokeAll waits for all of them before any result is checked.
        ExecutorService pool = Executors.newFixedThreadPool(jobs.size());
        try {
            for (Future<Object> future : pool.invokeAll(jobs)) {
                future.get();
            }
        } catch (ExecutionException e) {
            // Rethrows the failing piece's own exception instead of the ExecutionException
            // wrapper.
            throw e.getCause() instanceof Exception cause ? cause : e;
        } finally {
            pool.shutdownNow();
        }
        // Pieces are appended in range order to rebuild the file and are deleted only after the
        // whole copy succeeded.
        try (OutputStream out = new FileOutputStream(part)) {
            for (File piece : pieces) {
                Files.copy(piece.toPath(), out);
            }
        }
        pieces.forEach(FileUtil::del);
    }

    /**
     * 服务器对 Range: bytes=0- 答 206 并给出总长度时返回总长度，否则 -1
     */
    private static long rangeLength(Task task, String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = open(task, url, headers, "bytes=0-");
        try {
            // A 206 reply whose Content-Range is "bytes 0-999/1000" yields 1000; any status other
            // than 206 yields -1.
            String length = conn.getResponseCode() == 206 ? ReUtil.getGroup1("/(\\d+)$", conn.getHeaderField("Content-Range")) : null;
            return length == null ? -1 : Long.parseLong(length);
        } finally {
            // The body is never read; the request only served to see the status and headers.
            close(task, conn);
        }
    }

    /**
     * 下载 [from, to]（to < 0 时到末尾）到 part，part 已有内容时从其后续传
     */
    private static void fetch(Task task, String url, Map<String, String> headers, File part, long from, long to) throws IOException {
        // Bytes already in part decide where the request starts: for piece 3-5 with 1 byte present
        // it asks bytes=4-5, for a whole file with 100 bytes present bytes=100-.
        long have = part.isFile() ? part.length() : 0;
        // E.g. piece 3-5 with 3 bytes present: 3 + 3 > 5, so the piece counts as done without any
        // request.
        if (to >= 0 && from + have > to) {
            // 这一段已下完
            task.done.addAndGet(have);
            return;
        }
        // A whole-file download from byte 0 sends no Range header at all.
        HttpURLConnection conn = open(task, url, headers,
                from + have > 0 || to >= 0 ? "bytes=" + (from + have) + "-" + (to < 0 ? "" : to) : null);
        try {
            int code = conn.getResponseCode();
            // A 416 while data is present is taken as complete; the bytes already in part are not
            // added to done.
            if (code == 416 && have > 0) {
                // 已下载完整
                return;
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            // Only a 206 reply continues the existing part; any other success status truncates it
            // and starts again at byte 0.
            boolean append = code == 206;
            long length = conn.getContentLengthLong();
            task.done.addAndGet(append ? have : 0);
            if (to < 0) {
                // For a whole file the total is what remains plus what was kept, e.g.
                // Content-Length 900 after resuming from 100 gives 1000; ranged pieces keep the
                // total from rangeLength.
                task.total = length < 0 ? -1 : length + (append ? have : 0);
            }
            if (task.total > 0) {
                task.item.setSize(FileUtil.readableFileSize(task.total));
            }
            long got;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
                got = copy(task, in, out);
            }
            task.checkStop();
            // A short body with no exception still fails, leaving the partial data for the next
            // resume.
            if (length >= 0 && got < length) {
                throw new IOException("下载不完整：" + got + "/" + length);
            }
        } finally {
            close(task, conn);
        }
    }

    /**
     * 文件合并：取 m3u8 里的分片（地址相对于播放列表），按顺序下载，首尾相接写成 part
     */
    private static void fileMerge(Task task, String url, Map<String, String> headers, File part) throws IOException {
        // No Range or resume here: part is truncated and the segments are written end to end in
        // playlist order.
        List<String> segments = segments(task, url, headers, false);
        task.done.set(0);
        // The total stays unknown, so copy reports progress as a byte count rather than a
        // percentage.
        task.total = -1;
        try (OutputStream out = new FileOutputStream(part)) {
            for (String segment : segments) {
                HttpURLConnection conn = open(task, segment, headers, null);
                try (InputStream in = conn.getInputStream()) {
                    copy(task, in, out);
                } finally {
                    close(task, conn);
                }
            }
        }
        task.checkStop();
    }

    /**
     * 播放列表里的分片地址；主播放列表跟进它的第一个子播放列表（只跟一层）
     */
    private static List<String> segments(Task task, String url, Map<String, String> headers, boolean nested) throws IOException {
        HttpURLConnection conn = open(task, url, headers, null);
        String text;
        try (InputStream in = conn.getInputStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            close(task, conn);
        }
        List<String> segments = new ArrayList<>();
        for (String line : StrUtil.splitTrim(text, '\n')) {
            String segment = line.startsWith("#") ? null : new URL(new URL(url), line).toString();
            if (segment != null && ReUtil.contains("(?i)\\.m3u8$", urlPath(segment))) {
                // In a top-level list the first .m3u8 line replaces everything: its segments are
                // returned and earlier lines are dropped; inside that nested list further .m3u8
                // lines are skipped.
                if (!nested) {
                    return segments(task, segment, headers, true);
                }
            } else if (segment != null) {
                segments.add(segment);
            }
        }
        return segments;
    }

    private static HttpURLConnection open(Task task, String url, Map<String, String> headers, String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Registered before checkStop: a stop before this point is caught by checkStop, a stop
        // after it finds the connection to disconnect.
        task.connections.add(conn);
        task.checkStop();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", UserAgentUtil.edgeUserAgent);
        if (headers != null) {
            // Configured headers are set after the default User-Agent and replace it, and the
            // Range set last wins over any Range among them.
            headers.forEach(conn::setRequestProperty);
        }
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        return conn;
    }

    /**
     * Taking it out of the set keeps a later stop from touching a connection that is already
     * finished.
     */
    private static void close(Task task, HttpURLConnection conn) {
        task.connections.remove(conn);
        conn.disconnect();
    }

    /**
     * 复制到 out：按设置限速（一个任务的所有连接合计），记进度；返回复制的字节数
     */
    private static long copy(Task task, InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long got = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            // Checked once per buffer, so a stop is noticed within one 64 KiB read even if the
            // connection has not been closed yet.
            task.checkStop();
            out.write(buffer, 0, n);
            got += n;
            long done = task.done.addAndGet(n);
            if (task.limit > 0) {
                // Sleeps until the bytes received by the whole task fit the limit: at 1 MiB/s, 2
                // MiB received after 1500 ms gives 2000 - 1500 = 500 ms.
                ThreadUtil.sleep(task.received.addAndGet(n) * 1000 / task.limit - (System.currentTimeMillis() - task.began));
            }
            long now = System.currentTimeMillis();
            // lastReport is shared by all piece threads, so the whole task reports about once
            // every 300 ms, not each connection.
            if (now - task.lastReport >= PROGRESS_INTERVAL_MS) {
                task.lastReport = now;
                long total = task.total;
                // E.g. 512 KiB done of 2 MiB shows "25.0%"; with no known total the readable byte
                // count is shown instead.
                task.item.setDownloadProcess(total > 0 ? String.format("%.1f%%", done * 100.0 / total) : FileUtil.readableFileSize(done));
                notifyChange(task);
            }
        }
        return got;
    }

    private static List<String> ffmpegHeaderArgs(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return List.of();
        }
        StringBuilder sb = new StringBuilder();
        headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
        return List.of("-headers", sb.toString());
    }

    /**
     * 运行 ffmpeg（覆盖输出：输出是这一项在临时目录里自己的文件），从它的输出里读进度（time= 与 Duration:）
     */
    private static void runFfmpeg(Task task, List<String> args) throws Exception {
        // -y lets a retry overwrite its own leftover output, and -nostdin keeps ffmpeg from
        // reading standard input.
        List<String> command = new ArrayList<>(List.of(ScriptHelper.getFfmpegPath(), "-hide_banner", "-nostdin", "-y"));
        command.addAll(args);
        Process process = ExtractorHelper.getCmdExecutor().start(command);
        // Published so Task.stop can destroy it; the checkStop right after covers a stop that came
        // before this assignment.
        task.process = process;
        task.checkStop();
        double duration = 0;
        String lastLine = "";
        String lastError = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                // Lines are split on \r as well as \n because ffmpeg rewrites its progress line
                // with carriage returns.
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString().trim();
                line.setLength(0);
                if (text.isEmpty()) {
                    continue;
                }
                lastLine = text;
                // The last line matching one of these words becomes the failure message; without
                // one the last line is used.
                if (ReUtil.contains("(?i)error|invalid|failed|not found|denied|refused", text)) {
                    lastError = text;
                }
                String durationText = ReUtil.getGroup1("Duration: (\\d+:\\d+:[\\d.]+)", text);
                if (durationText != null && duration == 0) {
                    duration = seconds(durationText);
                }
                String timeText = ReUtil.getGroup1("time=(\\d+:\\d+:[\\d.]+)", text);
                if (timeText != null) {
                    // Only the first Duration counts; e.g. Duration 00:10:00.00 is 600 s, so
                    // time=00:03:00.00 shows "30.0%", capped at 100, and without a duration the
                    // raw time is shown.
                    task.item.setDownloadProcess(duration > 0 ? String.format("%.1f%%", Math.min(100, seconds(timeText) * 100 / duration)) : timeText);
                    notifyChange(task);
                }
            }
        }
        int code = process.waitFor();
        task.process = null;
        // A stop that destroyed the process surfaces as a stop here, before its exit code can be
        // treated as a failure.
        task.checkStop();
        if (code != 0) {
            throw new IOException("ffmpeg 失败（" + code + "）：" + StrUtil.blankToDefault(lastError, lastLine));
        }
    }

    private static double seconds(String hms) {
        String[] parts = hms.split(":");
        // E.g. "01:02:03.5" gives 3600 + 120 + 3.5 = 3723.5 seconds.
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
    }

    /**
     * 保存位置在临时目录里的临时文件：文件名.路径摘要 + suffix，同一保存位置总是同一个名字（续传时找得到）
     */
    private static File part(File target, String suffix) {
        // E.g. target clip.mp4 gives <temp>/clip.mp4.<16 hex>.part; the path digest keeps
        // same-named targets in different folders apart.
        return new File(ConfigUtil.getInstance().getTempFileDir(), target.getName() + "." + DigestUtil.md5Hex16(target.getAbsolutePath()) + suffix);
    }

    private static void deleteParts(File target) {
        if (target != null) {
            // 这个保存位置的所有临时文件：part、分段、音视频与 ffmpeg 的输出
            File base = part(target, "");
            // Every temp file whose name starts with that base is removed; listFiles returns null
            // when the temp dir does not exist.
            File[] parts = base.getParentFile().listFiles((dir, name) -> name.startsWith(base.getName()));
            if (parts != null) {
                for (File part : parts) {
                    FileUtil.del(part);
                }
            }
        }
    }

    /**
     * Writes, persists and announces a status unless a stop is pending; then only the stop status
     * itself passes, so a late DOWNLOADING or VIDEO_MERGE cannot hide a pause.
     */
    private static void changeStatus(Task task, DownloadStatusEnum status) {
        if (task.stopAs != null && status != task.stopAs) {
            // 已要求停下，不再改成别的状态
            return;
        }
        task.item.setDownloadStatusEnum(status);
        persist(task.item);
        notifyChange(task);
    }

    private static void notifyChange(Task task) {
        if (task.listener != null) {
            try {
                // Listener exceptions are logged and swallowed, so they never end the download.
                task.listener.accept(task.item);
            } catch (Exception e) {
                log.warn("download listener fail", e);
            }
        }
    }

    /**
     * 还在下载任务存储里的任务才写回存储（已删除的任务不再写回）
     */
    private static void persist(DownloaderItem item) {
        // contains relies on DownloaderItem's equals; an item removed from the store meanwhile is
        // not written back.
        if (item.getId() != null && DownloaderItemService.getINSTANCE().listAll().contains(item)) {
            DownloaderItemService.getINSTANCE().update(item);
        }
    }

    /**
     * 在该链接最新的一条解析历史上记下下载结果
     */
    private static void updateParseHistory(DownloaderItem item) {
        VideoInfo videoInfo = item.getVideoInfo();
        if (videoInfo == null || StrUtil.isBlank(videoInfo.getUrl())) {
            return;
        }
        try {
            ParseHistoryService service = ParseHistoryService.getINSTANCE();
            // The keyword search can return records that merely contain the URL, so only the first
            // returned record whose video URL is exactly equal is updated.
            ParseHistoryEntity entity = service.selectByFilter(new ParseHistoryQuery().setKeyword(videoInfo.getUrl()).setOffset(0).setPageSize(0))
                    .stream().filter(e -> videoInfo.getUrl().equals(e.getVideoUrl())).findFirst().orElse(null);
            if (entity == null) {
                return;
            }
            entity.setDownloadStatus(item.getDownloadStatusEnum().getDesc());
            if (videoInfo.getSelectedVideoInfoItem() != null) {
                entity.setDownloadQuality(videoInfo.getSelectedVideoInfoItem().getDisplayQuality());
            }
            if (item.getDownloadStatusEnum() == DownloadStatusEnum.FINISH) {
                entity.setDownloadFinishTime(DateUtil.now());
            }
            service.save(entity);
        } catch (Exception e) {
            // Failures are only logged, since the download itself has already ended.
            log.warn("update parse history fail: {}", videoInfo.getUrl(), e);
        }
    }

    private static String urlPath(String url) {
        try {
            return StrUtil.nullToEmpty(URLUtil.url(url).getPath());
        } catch (Exception e) {
            return StrUtil.nullToEmpty(url);
        }
    }

    /**
     * 一次下载：停下的要求（TEMPSTOP/CANCEL）、正在用的连接与进程、进度与限速的计数
     */
    private static class Task {
        final DownloaderItem item;
        final Consumer<DownloaderItem> listener;
        /** 同一项上一次、还在停下的下载 */
        final Task previous;
        /**
         * Set by start right after submission; a later run for the same item waits on it.
         */
        volatile Future<?> future;
        /**
         * Non-null once pause or cancel was requested; read by every checkStop, by changeStatus
         * and by run's catch.
         */
        volatile DownloadStatusEnum stopAs;
        /**
         * A concurrent set, because piece threads open and close connections while stop iterates
         * over it.
         */
        final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
        volatile Process process;
        /**
         * Bytes counted toward progress, shared by all piece threads; reset by each httpDownload
         * and fileMerge call.
         */
        final AtomicLong done = new AtomicLong();
        /**
         * -1 while unknown; set by httpDownload from rangeLength or by fetch from Content-Length.
         */
        volatile long total = -1;
        volatile long lastReport;
        /** 限速：每秒字节数（0 不限）、开始的时间与已收的字节数 */
        final long limit = SPEED_LIMITS_MB[ConfigUtil.getInstance().getDownloadSpeedLimitSelected()] << 20;
        /**
         * Reference point for throttling; received, unlike done, is never reset, so the limit
         * covers the whole task, video and audio together.
         */
        final long began = System.currentTimeMillis();
        final AtomicLong received = new AtomicLong();

        Task(DownloaderItem item, Consumer<DownloaderItem> listener, Task previous) {
            this.item = item;
            this.listener = listener;
            this.previous = previous;
        }

        /**
         * Closing every connection and destroying ffmpeg makes the worker stop at its next read,
         * process exit or checkStop.
         */
        void stop(DownloadStatusEnum status) {
            stopAs = status;
            connections.forEach(HttpURLConnection::disconnect);
            Process p = process;
            if (p != null) {
                p.destroy();
            }
        }

        void checkStop() throws IOException {
            if (stopAs != null) {
                // The IOException lands in run's catch, which sees stopAs and records the stop
                // instead of a failure.
                throw new IOException("stopped: " + stopAs);
            }
        }
    }
}
