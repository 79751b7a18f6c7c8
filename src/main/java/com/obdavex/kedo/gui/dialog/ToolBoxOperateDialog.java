/*
 * Runs toolbox operations that copy streams without re-encoding. Inputs are collected in
 * inputModel through a file chooser or, for TS merging, by adding a folder's .ts files in order.
 * start takes a snapshot of the list and directory and hands runOperate to
 * ToolBoxFfmpegRunner.startInBackground. runOperate checks the input count, builds one ffmpeg
 * command for the type and runs it, streaming the output into the log. Closing the dialog kills a
 * running ffmpeg through the shared runner.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.common.enums.ToolboxOperateType;
import com.obdavex.kedo.App;
import com.obdavex.kedo.utils.ComponentUtil;
import com.obdavex.kedo.utils.OpenDirectoryUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 工具箱里不需要重新编码的操作（流拷贝）：音视频合并、TS 片段合并、文件合并、提取音频、音视频分离
 */
public class ToolBoxOperateDialog extends JDialog {

    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    private final ToolboxOperateType type;
    private final ToolBoxFfmpegRunner runner = new ToolBoxFfmpegRunner();
    private final DefaultListModel<File> inputModel = new DefaultListModel<>();
    private final JTextField outDirField = new JTextField(30);
    private final JButton startButton = new JButton(res.getString("toolboxStart"));
    private final JProgressBar progressBar = new JProgressBar();
    private final JTextArea logArea = new JTextArea(12, 60);

    public ToolBoxOperateDialog(String title, ToolboxOperateType type) {
        super(App.mainFrame, title);
        this.type = type;
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.5, 0.55);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setESCKey(this);
        setLayout(new BorderLayout(8, 8));
        add(buildInputPanel(), BorderLayout.NORTH);
        logArea.setEditable(false);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        add(buildBottomPanel(), BorderLayout.SOUTH);
    }

    private JPanel buildInputPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        JPanel hintRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The hint's resource key depends on the operation type, for example toolboxHint.TS_MERGE.
        hintRow.add(new JLabel(res.getString("toolboxHint." + type.name())));
        panel.add(hintRow);

        JList<File> inputList = new JList<>(inputModel);
        inputList.setVisibleRowCount(5);
        JPanel listRow = new JPanel(new BorderLayout(6, 6));
        listRow.add(new JLabel(res.getString("toolboxInputFiles")), BorderLayout.WEST);
        listRow.add(new JScrollPane(inputList), BorderLayout.CENTER);
        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addButton = new JButton(res.getString("toolboxAddFile"));
        // addInput ignores a null result.
        addButton.addActionListener(e -> addInput(OpenDirectoryUtil.openFile(this)));
        listButtons.add(addButton);
        if (type == ToolboxOperateType.TS_MERGE) {
            JButton addDirButton = new JButton(res.getString("toolboxAddTsFolder"));
            addDirButton.addActionListener(e -> addTsFolder(OpenDirectoryUtil.openDir(this)));
            listButtons.add(addDirButton);
        }
        JButton clearButton = new JButton(res.getString("clear"));
        clearButton.addActionListener(e -> inputModel.clear());
        listButtons.add(clearButton);
        listRow.add(listButtons, BorderLayout.SOUTH);
        panel.add(listRow);

        panel.add(ToolBoxFfmpegRunner.outDirRow(this, outDirField, res));
        return panel;
    }

    private JPanel buildBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        panel.add(progressBar, BorderLayout.CENTER);
        startButton.addActionListener(e -> start());
        panel.add(startButton, BorderLayout.EAST);
        return panel;
    }

    private void addInput(File file) {
        if (file == null) {
            return;
        }
        inputModel.addElement(file);
        // Only the first input sets the output directory, and only while the field is empty. Later
        // inputs and a directory picked with the chooser are left alone.
        if (StrUtil.isBlank(outDirField.getText())) {
            outDirField.setText(file.getAbsoluteFile().getParent());
        }
    }

    /**
     * 文件夹里的 .ts 按文件名排序加入（短的在前，seg2 排在 seg10 前面）
     */
    private void addTsFolder(File dir) {
        // A null directory or a failed listing ends here with nothing added. Files match on the
        // .ts extension regardless of letter case.
        File[] files = dir == null ? null : dir.listFiles(f -> f.isFile() && "ts".equalsIgnoreCase(FileUtil.extName(f)));
        if (files == null) {
            return;
        }
        // Sorts by name length, then alphabetically. So seg2.ts (7 characters) comes before
        // seg10.ts (8 characters), whereas plain string order would put seg10 first.
        Arrays.sort(files, Comparator.comparing(File::getName, Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder())));
        for (File file : files) {
            addInput(file);
        }
    }

    private void start() {
        // Copies the list on the event thread so that later edits to it do not affect the
        // background run.
        List<File> inputs = Collections.list(inputModel.elements());
        File outDir = StrUtil.isBlank(outDirField.getText()) ? null : new File(outDirField.getText());
        startButton.setEnabled(false);
        progressBar.setIndeterminate(true);
        logArea.setText("");
        // The output paths are joined with newlines into the completion message. onDone runs on
        // the event thread and re-enables the start button on success or failure.
        ToolBoxFfmpegRunner.startInBackground("toolbox-" + type, res, () -> StrUtil.join("\n", runOperate(inputs, outDir)), result -> {
            progressBar.setIndeterminate(false);
            startButton.setEnabled(true);
            appendLog(result);
            JOptionPane.showMessageDialog(this, result);
        });
    }

    private void appendLog(String line) {
        logArea.append(line + "\n");
    }

    /**
     * 用 ffmpeg 完成本对话框的操作，输出写到 outDir（为空时写到第一个输入文件旁边），返回输出文件。
     * 输入个数不对或 ffmpeg 失败时抛出异常。可在任意线程调用，ffmpeg 的输出写进对话框的日志。
     */
    List<File> runOperate(List<File> inputs, File outDir) throws Exception {
        // A positive need is an exact input count; a negative one is a minimum equal to its
        // absolute value. AV_MERGE needs exactly 2 inputs, TS_MERGE and FILE_MERGE at least 2, and
        // the single-file operations exactly 1.
        int need = switch (type) {
            case AV_MERGE -> 2;
            case TS_MERGE, FILE_MERGE -> -2;
            case EXTRACT_AUDIO, AV_SPLIT -> 1;
            default -> throw new IllegalArgumentException(type.name());
        };
        // Every accepted count is at least 1, so inputs.get(0) below cannot fail.
        if (need > 0 ? inputs.size() != need : inputs.size() < -need) {
            throw new IllegalArgumentException(res.getString("toolboxInputCountInvalid").formatted(inputs.size()));
        }
        if (outDir != null) {
            FileUtil.mkdir(outDir);
        }
        File first = inputs.get(0);
        // Both merges that use ext and the video part of the split keep the first input's
        // extension.
        String ext = FileUtil.extName(first);
        List<File> outputs = new ArrayList<>();
        List<String> command;
        File listFile = null;
        switch (type) {
            case AV_MERGE -> {
                File out = ToolBoxFfmpegRunner.outFile(first, outDir, "_merge", ext);
                // Takes the first video stream of the first file and the first audio stream of the
                // second file, copying both without re-encoding.
                command = ToolBoxFfmpegRunner.command("-i", first.getAbsolutePath(), "-i", inputs.get(1).getAbsolutePath(),
                        "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", out.getAbsolutePath());
                outputs.add(out);
            }
            case TS_MERGE -> {
                // TS 片段直接按字节首尾相接（concat 协议），再封装为 mp4
                File out = ToolBoxFfmpegRunner.outFile(first, outDir, "_merge", "mp4");
                // Example: the segments /d/a.ts and /d/b.ts become the single input
                // concat:/d/a.ts|/d/b.ts.
                String concat = "concat:" + StrUtil.join("|", inputs.stream().map(File::getAbsolutePath).toList());
                command = ToolBoxFfmpegRunner.command("-i", concat, "-c", "copy", out.getAbsolutePath());
                outputs.add(out);
            }
            case FILE_MERGE -> {
                // 编码相同的文件用 concat 分离器首尾相接
                File out = ToolBoxFfmpegRunner.outFile(first, outDir, "_merge", ext);
                // Creates the list file the concat demuxer reads. The finally below deletes it
                // after ffmpeg ends or fails.
                listFile = FileUtil.createTempFile("toolbox-concat", ".txt", true);
                StringBuilder list = new StringBuilder();
                for (File input : inputs) {
                    // Each path is wrapped in single quotes, and any quote inside a path is
                    // written as '\'' so the list still parses. The -safe 0 option below lets the
                    // demuxer accept these absolute paths.
                    list.append("file '").append(input.getAbsolutePath().replace("'", "'\\''")).append("'\n");
                }
                FileUtil.writeString(list.toString(), listFile, StandardCharsets.UTF_8);
                command = ToolBoxFfmpegRunner.command("-f", "concat", "-safe", "0", "-i", listFile.getAbsolutePath(),
                        "-c", "copy", out.getAbsolutePath());
                outputs.add(out);
            }
            case EXTRACT_AUDIO -> {
                File out = ToolBoxFfmpegRunner.outFile(first, outDir, "_audio", ToolBoxFfmpegRunner.audioExt(first));
                // -vn drops the video, and the audio stream is copied into the container picked by
                // audioExt.
                command = ToolBoxFfmpegRunner.command("-i", first.getAbsolutePath(), "-vn", "-c:a", "copy", out.getAbsolutePath());
                outputs.add(out);
            }
            default -> {
                // AV_SPLIT：一次运行写出无声视频和音频两个文件
                File video = ToolBoxFfmpegRunner.outFile(first, outDir, "_video", ext);
                File audio = ToolBoxFfmpegRunner.outFile(first, outDir, "_audio", ToolBoxFfmpegRunner.audioExt(first));
                // Each -map applies to the output file that follows it, which yields one
                // video-only file and one audio-only file.
                command = ToolBoxFfmpegRunner.command("-i", first.getAbsolutePath(),
                        "-map", "0:v:0", "-c", "copy", video.getAbsolutePath(),
                        "-map", "0:a:0", "-c", "copy", audio.getAbsolutePath());
                outputs.add(video);
                outputs.add(audio);
            }
        }
        try {
            // Log lines are posted to the event thread because this method runs on the background
            // thread.
            runner.run(command, line -> SwingUtilities.invokeLater(() -> appendLog(line)));
        } finally {
            FileUtil.del(listFile);
        }
        return outputs;
    }

    @Override
    public void dispose() {
        // Kills a running ffmpeg before the window goes away. run's read loop then ends, and the
        // background task still finishes and calls onDone.
        runner.stop();
        super.dispose();
    }
}
