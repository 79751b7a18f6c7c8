/*
 * Holds helpers shared by the two toolbox dialogs. They build the output-directory row, run a task
 * on a daemon thread and deliver its message on the event thread, assemble ffmpeg argument lists
 * and output file names, and run one ffmpeg process at a time. Each dialog owns one instance; the
 * process field lets stop, called from the dialog's dispose, kill the process that run is reading.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import com.obdavex.downloader.donwloader.ScriptHelper;
import lombok.extern.slf4j.Slf4j;

import com.obdavex.kedo.utils.OpenDirectoryUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 两个工具箱对话框共用：输出目录一行、后台运行操作，拼 ffmpeg 命令、运行它、逐行交出输出
 */
@Slf4j
class ToolBoxFfmpegRunner {

    /**
     * 当前在跑的进程，关闭对话框时结束它
     */
    private volatile Process process;

    /**
     * “输出目录”一行：只读的 outDirField 加一个选目录的按钮
     */
    static JPanel outDirRow(Component owner, JTextField outDirField, ResourceBundle res) {
        JPanel outRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        outRow.add(new JLabel(res.getString("toolboxOutputDir")));
        // The field is read-only, so the directory changes only through the chooser or the
        // dialogs' own setText calls.
        outDirField.setEditable(false);
        outRow.add(outDirField);
        JButton chooseButton = new JButton(res.getString("toolboxChoose"));
        chooseButton.addActionListener(e -> {
            File dir = OpenDirectoryUtil.openDir(owner);
            if (dir != null) {
                outDirField.setText(dir.getAbsolutePath());
            }
        });
        outRow.add(chooseButton);
        return outRow;
    }

    /**
     * 在后台线程里运行 work，把完成（带 work 的结果）或失败的提示在界面线程交给 onDone
     */
    static void startInBackground(String name, ResourceBundle res, Callable<Object> work, Consumer<String> onDone) {
        Thread thread = new Thread(() -> {
            String message;
            try {
                // The result and the failure text both go into resource patterns through
                // formatted. Any exception from work, including a non-zero ffmpeg exit, becomes
                // the failure message.
                message = res.getString("toolboxDone").formatted(work.call());
            } catch (Exception ex) {
                log.warn("{} failed", name, ex);
                message = res.getString("toolboxFailed").formatted(ex.getMessage());
            }
            String result = message;
            SwingUtilities.invokeLater(() -> onDone.accept(result));
        }, name);
        // Runs as a daemon so an unfinished conversion does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * ffmpeg 路径加上公共参数，再接上 args
     */
    static List<String> command(String... args) {
        // Adds the common flags: no banner, no reading from standard input, and overwrite existing
        // output without asking. The list is made mutable so that args can be appended.
        List<String> command = new ArrayList<>(List.of(ScriptHelper.getFfmpegPath(), "-hide_banner", "-nostdin", "-y"));
        command.addAll(Arrays.asList(args));
        return command;
    }

    /**
     * 输出文件：输出目录（为空时用输入文件所在目录）下的 “输入文件名 + 后缀.扩展名”
     */
    static File outFile(File input, File outDir, String suffix, String ext) {
        File dir = outDir != null ? outDir : input.getAbsoluteFile().getParentFile();
        // Example: input /v/clip.mp4 with no outDir, suffix "_audio" and ext "m4a" gives
        // /v/clip_audio.m4a.
        return new File(dir, FileUtil.mainName(input) + suffix + "." + ext);
    }

    /**
     * 只拷贝音频流时的容器：webm、mkv 里可能是 opus/vorbis，用同类容器，其他用 m4a
     */
    static String audioExt(File input) {
        String ext = StrUtil.nullToEmpty(FileUtil.extName(input)).toLowerCase();
        return switch (ext) {
            case "webm" -> "webm";
            case "mkv" -> "mka";
            default -> "m4a";
        };
    }

    /**
     * 运行命令直到结束；ffmpeg 的每一行输出（含以 \r 刷新的进度行）交给 onLine。退出码非 0 时抛出异常，信息是最后一行输出。
     */
    void run(List<String> command, Consumer<String> onLine) throws Exception {
        log.info("toolbox: {}", command);
        // Merges stderr into stdout because ffmpeg writes its log and progress there. Reading one
        // stream also keeps the pipe drained.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        process = p;
        String last = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // BufferedReader treats a lone \r as a line end, so each progress refresh arrives as
            // its own line.
            while ((line = reader.readLine()) != null) {
                if (StrUtil.isNotBlank(line)) {
                    last = line.trim();
                    onLine.accept(last);
                }
            }
        } finally {
            // The field is cleared once the output ends, before the code waits for the exit code.
            process = null;
        }
        int code = p.waitFor();
        if (code != 0) {
            throw new IllegalStateException("ffmpeg exit " + code + ": " + last);
        }
    }

    /**
     * 结束正在运行的 ffmpeg（没有在跑时什么也不做）
     */
    void stop() {
        // Reads the volatile field once so that the null check and the destroy act on the same
        // process.
        Process p = process;
        if (p != null) {
            p.destroyForcibly();
        }
    }
}
