/*
 * Runs ffprobe on a file, or ffmpeg with -i when no ffprobe path is known, and returns its
 * combined text output. It fails after a timeout or when the output lacks an "Input #" header.
 */
package com.obdavex.common.utils;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import com.obdavex.downloader.donwloader.ScriptHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * ffmpeg 工具箱里直接运行的操作
 */
public class FfmpegUtil {

    private static final long META_TIMEOUT_SECONDS = 15;

    private FfmpegUtil() {
    }

    /**
     * 媒体文件的元数据文本（ffprobe 的输出，没有 ffprobe 时用 ffmpeg -i）。超时抛 TimeoutException，不是媒体文件时抛 IllegalStateException。
     */
    public static String extractMediaMetaStr(String absolutePath) throws Exception {
        List<String> command = new ArrayList<>();
        String ffprobe = ScriptHelper.getFfprobePath();
        command.add(ffprobe != null ? ffprobe : ScriptHelper.getFfmpegPath());
        command.add("-hide_banner");
        if (ffprobe == null) {
            command.add("-i");
        }
        command.add(absolutePath);
        // stderr is merged into stdout, because ffmpeg -i prints its stream description on stderr.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is drained on another thread while waitFor runs, so a full pipe cannot stall
        // the process until the 15-second timeout.
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> IoUtil.read(process.getInputStream(), StandardCharsets.UTF_8));
        if (!process.waitFor(META_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new TimeoutException("读取媒体信息超时");
        }
        String text = output.get(5, TimeUnit.SECONDS).trim();
        // Without an "Input #" block the file was not read as media; the last non-blank output
        // line becomes the exception message.
        if (!text.contains("Input #")) {
            List<String> lines = StrUtil.splitTrim(text, '\n');
            throw new IllegalStateException(lines.isEmpty() ? "无法读取媒体信息" : lines.get(lines.size() - 1));
        }
        return text;
    }
}
