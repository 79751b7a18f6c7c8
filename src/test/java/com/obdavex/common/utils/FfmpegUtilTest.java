/*
 * Uses ffmpeg to make a 2-second 64x48 mpeg4 clip from a generated test source. It then checks
 * that FfmpegUtil.extractMediaMetaStr reports the clip's duration, codec and size as text, and
 * that it throws IllegalStateException for a text file named .mp4. The test is skipped when no
 * ffprobe path is found and /usr/bin/ffmpeg is not executable.
 */
package com.obdavex.common.utils;

import com.obdavex.downloader.donwloader.ScriptHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class FfmpegUtilTest {

    @Test
    void mediaInfoOfAFileComesBackAsText(@TempDir Path tmp) throws Exception {
        ScriptHelper.initFfmpegPath();
        assumeTrue(ScriptHelper.getFfprobePath() != null || new File("/usr/bin/ffmpeg").canExecute(), "ffmpeg is not installed");
        File media = tmp.resolve("tone.mp4").toFile();
        Process make = new ProcessBuilder(ScriptHelper.getFfmpegPath(), "-hide_banner", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=5", "-c:v", "mpeg4", media.getAbsolutePath())
                .redirectErrorStream(true).start();
        // Exit code 0 means the clip was written.
        assertEquals(0, make.waitFor());

        String meta = FfmpegUtil.extractMediaMetaStr(media.getAbsolutePath());
        assertTrue(meta.contains("Duration: 00:00:02") && meta.contains("Video: mpeg4") && meta.contains("64x48"), meta);

        File text = tmp.resolve("notes.mp4").toFile();
        Files.writeString(text.toPath(), "not a media file");
        // The name ends in .mp4, but the content is plain text, so reading the media info must
        // fail.
        assertThrows(IllegalStateException.class, () -> FfmpegUtil.extractMediaMetaStr(text.getAbsolutePath()));
    }
}
