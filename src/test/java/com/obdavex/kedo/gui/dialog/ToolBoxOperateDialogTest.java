/*
 * Generates small media files with ffmpeg and calls `runOperate` directly for each of five
 * stream-copy operations, without clicking through the UI. For each output it builds a string of
 * the ffprobe stream list plus the duration rounded to seconds and compares these against expected
 * lists, and it checks that every output lands in the given output folder. A merge given a single
 * input must throw `IllegalArgumentException`.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.json.JSONObject;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.ToolboxOperateType;
import com.obdavex.kedo.App;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import static com.obdavex.common.enums.ToolboxOperateType.*;
import static org.junit.jupiter.api.Assertions.*;

class ToolBoxOperateDialogTest {

    @TempDir
    File dir;

    /**
     * 五个流拷贝操作各跑一次，输出的流和时长用 ffprobe 检查；输入个数不对时不运行
     */
    @Test
    void eachOperationWritesExpectedStreams() throws Exception {
        App.config = ConfigUtil.getInstance();
        // `av` has video and audio, `silent` has video only and `sine.m4a` has audio only; the two
        // `.ts` files are stream copies of `av`, and the second is offset by 1 s.
        File av = ToolBoxTestMedia.make(new File(dir, "av.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1",
                "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "libx264", "-c:a", "aac");
        File silent = ToolBoxTestMedia.make(new File(dir, "silent.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-c:v", "libx264");
        File m4a = ToolBoxTestMedia.make(new File(dir, "sine.m4a"), "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac");
        File ts1 = ToolBoxTestMedia.make(new File(dir, "seg1.ts"), "-i", av.getAbsolutePath(), "-c", "copy", "-f", "mpegts");
        File ts2 = ToolBoxTestMedia.make(new File(dir, "seg2.ts"), "-i", av.getAbsolutePath(), "-c", "copy", "-f", "mpegts",
                "-output_ts_offset", "1");

        // 操作 -> 输入，每个输出的 [流..., 约略时长]
        Map<ToolboxOperateType, List<File>> inputs = Map.of(AV_MERGE, List.of(silent, m4a), TS_MERGE, List.of(ts1, ts2),
                FILE_MERGE, List.of(av, av), EXTRACT_AUDIO, List.of(av), AV_SPLIT, List.of(av));
        // Each entry is "[streams] seconds". Merging two 1-second inputs gives 2, and `AV_SPLIT`
        // yields two files, the video output first and then the audio output.
        Map<ToolboxOperateType, List<String>> expected = Map.of(
                AV_MERGE, List.of("[video:h264, audio:aac] 1"),
                TS_MERGE, List.of("[video:h264, audio:aac] 2"),
                FILE_MERGE, List.of("[video:h264, audio:aac] 2"),
                EXTRACT_AUDIO, List.of("[audio:aac] 1"),
                AV_SPLIT, List.of("[video:h264] 1", "[audio:aac] 1"));
        File outDir = new File(dir, "out");
        // `Map.of` gives no iteration order; each case builds its own dialog, so the order does
        // not matter.
        for (ToolboxOperateType type : inputs.keySet()) {
            ToolBoxOperateDialog dialog = create(type);
            try {
                List<File> outputs = dialog.runOperate(inputs.get(type), outDir);
                List<String> actual = outputs.stream().map(f -> {
                    try {
                        JSONObject probe = ToolBoxTestMedia.probe(f);
                        // Rounding the probed duration to whole seconds absorbs small container
                        // differences, for example 1.02 rounds to 1.
                        return ToolBoxTestMedia.streams(probe) + " " + Math.round(ToolBoxTestMedia.duration(probe));
                    } catch (Exception e) {
                        // Wraps the checked exception because the stream `map` lambda cannot throw
                        // one.
                        throw new IllegalStateException(e);
                    }
                }).toList();
                assertEquals(expected.get(type), actual, type.name());
                // Every output's parent folder must equal `outDir`.
                assertTrue(outputs.stream().allMatch(f -> f.getParentFile().equals(outDir)), type.name());
            } finally {
                SwingUtilities.invokeAndWait(dialog::dispose);
            }
        }

        ToolBoxOperateDialog dialog = create(AV_MERGE);
        // `AV_MERGE` needs two inputs; given one, `runOperate` must throw before producing
        // anything.
        assertThrows(IllegalArgumentException.class, () -> dialog.runOperate(List.of(av), outDir));
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    /**
     * Builds the dialog on the EDT; the array carries it out of the lambda.
     */
    private static ToolBoxOperateDialog create(ToolboxOperateType type) throws Exception {
        ToolBoxOperateDialog[] dialog = new ToolBoxOperateDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new ToolBoxOperateDialog(type.name(), type));
        return dialog[0];
    }
}
