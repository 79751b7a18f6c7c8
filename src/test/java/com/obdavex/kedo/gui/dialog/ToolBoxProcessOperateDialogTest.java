/*
 * Re-encodes one generated MKV with mpeg4 video and mp3 audio through each of four operations,
 * calling `runOperate` directly. It checks the exact output file, the probed codecs and a duration
 * that rounds to 1 s.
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

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ToolBoxProcessOperateDialogTest {

    @TempDir
    File dir;

    /**
     * 四个重新编码的操作各跑一次（输入是 mpeg4 + mp3 的 mkv），输出的编码和时长用 ffprobe 检查
     */
    @Test
    void eachOperationReencodes() throws Exception {
        App.config = ConfigUtil.getInstance();
        // `-shortest` ends the file at the shorter of the two 1-second sources, so every output's
        // duration rounds to 1.
        File input = ToolBoxTestMedia.make(new File(dir, "in.mkv"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1",
                "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "mpeg4", "-c:a", "libmp3lame", "-shortest");
        File outDir = new File(dir, "out");
        // 操作、目标格式、期望的输出文件名与流
        Object[][] cases = {
                {ToolboxOperateType.VIDEO_TRANSCODE, "mp4", "in_transcode.mp4", List.of("video:h264", "audio:aac")},
                {ToolboxOperateType.AUDIO_TRANSCODE, "flac", "in_transcode.flac", List.of("audio:flac")},
                {ToolboxOperateType.VIDEO_TO_H264, null, "in_h264.mp4", List.of("video:h264", "audio:aac")},
                {ToolboxOperateType.VIDEO_TO_H265, null, "in_h265.mp4", List.of("video:hevc", "audio:aac")},
        };
        // Each row holds the operation, the target format (null for the fixed H.264 and H.265
        // outputs), the expected file name and the expected streams. The name is the input's base
        // name plus a suffix, for example `in_transcode.flac`.
        for (Object[] c : cases) {
            ToolboxOperateType type = (ToolboxOperateType) c[0];
            ToolBoxProcessOperateDialog[] dialog = new ToolBoxProcessOperateDialog[1];
            SwingUtilities.invokeAndWait(() -> dialog[0] = new ToolBoxProcessOperateDialog(type.name(), type));
            try {
                File out = dialog[0].runOperate(input, outDir, (String) c[1]);
                // Comparing `File` objects checks the folder and the name together.
                assertEquals(new File(outDir, (String) c[2]), out, type.name());
                JSONObject probe = ToolBoxTestMedia.probe(out);
                assertEquals(c[3], ToolBoxTestMedia.streams(probe), type.name());
                assertEquals(1, Math.round(ToolBoxTestMedia.duration(probe)), type.name());
            } finally {
                // The dialog is disposed on the EDT even when an assertion above fails.
                SwingUtilities.invokeAndWait(dialog[0]::dispose);
            }
        }
    }
}
