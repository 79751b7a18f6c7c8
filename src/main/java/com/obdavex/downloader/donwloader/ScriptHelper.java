/*
 * Locates the ffmpeg and ffprobe executables by scanning the PATH directories and caches their
 * absolute paths in two volatile static fields. The getters search lazily: while a cached path is
 * still null, each call reruns the synchronized search. A tool installed after an earlier miss is
 * therefore found on the next call without a restart.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.StrUtil;
import com.obdavex.common.utils.OSinfo;
import lombok.extern.slf4j.Slf4j;

import java.io.File;

/**
 * 外部程序 ffmpeg/ffprobe 的位置：用系统里安装的（Debian 的 ffmpeg 包），在 PATH 上查找。
 */
@Slf4j
public class ScriptHelper {

    private static volatile String ffmpegPath;
    private static volatile String ffprobePath;

    private ScriptHelper() {
    }

    /**
     * 在 PATH 上找 ffmpeg 与 ffprobe；找不到时记一条警告，之后用到它们的操作会失败并提示。
     */
    public static synchronized void initFfmpegPath() {
        ffmpegPath = findOnPath("ffmpeg");
        ffprobePath = findOnPath("ffprobe");
        if (ffmpegPath == null) {
            log.warn("ffmpeg not found on PATH; m3u8 download, audio/video merge and the toolbox need it");
        } else {
            log.info("ffmpeg: {}, ffprobe: {}", ffmpegPath, ffprobePath);
        }
    }

    /**
     * ffmpeg 的路径；没有找到时抛 IllegalStateException
     */
    public static String getFfmpegPath() {
        if (ffmpegPath == null) {
            initFfmpegPath();
        }
        if (ffmpegPath == null) {
            throw new IllegalStateException("未找到 ffmpeg，请先安装（Debian/Ubuntu：apt install ffmpeg）");
        }
        return ffmpegPath;
    }

    /**
     * ffprobe 的路径；没有找到时为 null
     */
    public static String getFfprobePath() {
        if (ffprobePath == null) {
            // This reruns the whole search, so it also reassigns ffmpegPath.
            initFfmpegPath();
        }
        return ffprobePath;
    }

    private static String findOnPath(String name) {
        // On Windows the name gets ".exe" appended; elsewhere the bare name is looked up.
        String fileName = OSinfo.isWindows() ? name + ".exe" : name;
        // Directories are tried in PATH order and the first regular, executable file wins, as a
        // shell would resolve the name; blank entries such as the one between "::" are skipped.
        for (String dir : StrUtil.split(System.getenv("PATH"), File.pathSeparator)) {
            File file = new File(dir, fileName);
            if (StrUtil.isNotBlank(dir) && file.isFile() && file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}
