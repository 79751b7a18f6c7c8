/*
 * Helpers for the toolbox tests that run ffmpeg and ffprobe from the paths `ScriptHelper`
 * provides. `make` generates a file and asserts that ffmpeg exits with 0. `probe` returns
 * ffprobe's format and streams as JSON, which `streams` and `duration` then read.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.obdavex.downloader.donwloader.ScriptHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 工具箱测试用：用 ffmpeg 生成小的媒体文件，用 ffprobe 读结果
 */
class ToolBoxTestMedia {

    /**
     * ffmpeg 生成 out（lavfi 源等参数在 args 里）
     */
    static File make(File out, String... args) throws Exception {
        // `-v error` limits the log to errors, and `-y` overwrites an output left by an earlier
        // run.
        List<String> command = new ArrayList<>(List.of(ScriptHelper.getFfmpegPath(), "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(out.getAbsolutePath());
        // stderr is merged into stdout and read fully before `waitFor`, so the process cannot
        // stall on a full pipe, and the log becomes the failure message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String log = IoUtil.read(process.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), log);
        return out;
    }

    /**
     * ffprobe 的 format 与 streams（JSON）
     */
    static JSONObject probe(File file) throws Exception {
        Process process = new ProcessBuilder(ScriptHelper.getFfprobePath(), "-v", "error", "-show_format", "-show_streams",
                "-of", "json", file.getAbsolutePath()).start();
        // Only stdout is read, since that is where the JSON is written; a nonzero exit fails with
        // the file name.
        String json = IoUtil.read(process.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), file + " not probed");
        return JSONUtil.parseObj(json);
    }

    /**
     * 各流的 "类型:编码"，如 [video:h264, audio:aac]
     */
    static List<String> streams(JSONObject probe) {
        // Keeps ffprobe's stream order, which is why the expected lists put video before audio.
        return probe.getJSONArray("streams").stream()
                .map(s -> ((JSONObject) s).getStr("codec_type") + ":" + ((JSONObject) s).getStr("codec_name"))
                .toList();
    }

    static double duration(JSONObject probe) {
        // Takes the container-level duration from `format`, not from any single stream.
        return probe.getJSONObject("format").getDouble("duration");
    }
}
