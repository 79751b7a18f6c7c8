/*
 * Runs toolbox operations that re-encode a single input file: video or audio transcoding to a
 * format chosen in a combo box, or conversion to H.264 or H.265 in mp4. start checks that an input
 * was chosen, then passes the file, output directory and format to runOperate on a background
 * thread through ToolBoxFfmpegRunner. runOperate builds the command and parses every output line.
 * time= lines become a percentage of the first Duration seen, and all other lines go to the log.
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
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 工具箱里要重新编码的操作：视频转码、音频转码、转 H.264、转 H.265。按 ffmpeg 输出的 time= 与时长显示进度。
 */
public class ToolBoxProcessOperateDialog extends JDialog {

    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * Both patterns read hours, minutes and seconds, with an optional fraction, as in "Duration:
     * 00:01:30.50" or "time=00:00:45.25".
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final ToolboxOperateType type;
    private final ToolBoxFfmpegRunner runner = new ToolBoxFfmpegRunner();
    private final JTextField inputField = new JTextField(30);
    private final JTextField outDirField = new JTextField(30);
    private final JComboBox<String> formatCombo = new JComboBox<>();
    private final JButton startButton = new JButton(res.getString("toolboxStart"));
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JTextArea logArea = new JTextArea(12, 60);

    public ToolBoxProcessOperateDialog(String title, ToolboxOperateType type) {
        super(App.mainFrame, title);
        this.type = type;
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.5, 0.5);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setESCKey(this);
        setLayout(new BorderLayout(8, 8));
        add(buildInputPanel(), BorderLayout.NORTH);
        logArea.setEditable(false);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(8, 8));
        bottom.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        progressBar.setStringPainted(true);
        bottom.add(progressBar, BorderLayout.CENTER);
        startButton.addActionListener(e -> start());
        bottom.add(startButton, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);
    }

    private JPanel buildInputPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        JPanel inputRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        inputRow.add(new JLabel(res.getString("toolboxInputFiles")));
        inputField.setEditable(false);
        inputRow.add(inputField);
        JButton inputButton = new JButton(res.getString("toolboxChoose"));
        inputButton.addActionListener(e -> {
            File file = OpenDirectoryUtil.openFile(this);
            if (file != null) {
                inputField.setText(file.getAbsolutePath());
                // The input's folder becomes the output directory only while that field is empty.
                if (StrUtil.isBlank(outDirField.getText())) {
                    outDirField.setText(file.getAbsoluteFile().getParent());
                }
            }
        });
        inputRow.add(inputButton);
        panel.add(inputRow);

        panel.add(ToolBoxFfmpegRunner.outDirRow(this, outDirField, res));

        List<String> formats = formats(type);
        // The format row is shown only for the two transcode types. For the others the combo stays
        // empty and its selection is null.
        if (!formats.isEmpty()) {
            formats.forEach(formatCombo::addItem);
            JPanel formatRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
            formatRow.add(new JLabel(res.getString("toolboxTargetFormat")));
            formatRow.add(formatCombo);
            panel.add(formatRow);
        }
        return panel;
    }

    /**
     * 可选的目标格式（扩展名）；固定输出 mp4 的转 H.264/H.265 没有
     */
    static List<String> formats(ToolboxOperateType type) {
        return switch (type) {
            case VIDEO_TRANSCODE -> List.of("mp4", "mkv", "mov", "webm", "avi", "flv");
            case AUDIO_TRANSCODE -> List.of("mp3", "m4a", "wav", "flac", "ogg", "opus");
            default -> List.of();
        };
    }

    private void start() {
        // Checked on the event thread so the user gets an immediate message. runOperate checks
        // again that the path is an existing file.
        if (StrUtil.isBlank(inputField.getText())) {
            JOptionPane.showMessageDialog(this, res.getString("toolboxInputRequired"));
            return;
        }
        File input = new File(inputField.getText());
        File outDir = StrUtil.isBlank(outDirField.getText()) ? null : new File(outDirField.getText());
        String format = (String) formatCombo.getSelectedItem();
        startButton.setEnabled(false);
        logArea.setText("");
        // The File that runOperate returns is inserted into the completion message.
        ToolBoxFfmpegRunner.startInBackground("toolbox-" + type, res, () -> runOperate(input, outDir, format), result -> {
            startButton.setEnabled(true);
            logArea.append(result + "\n");
            JOptionPane.showMessageDialog(this, result);
        });
    }

    /**
     * 把 input 按本对话框的操作重新编码，写到 outDir（为空时写到输入文件旁边），返回输出文件；format 是视频/音频转码的目标扩展名。
     * 可在任意线程调用：进度条跟着 ffmpeg 的 time= 走，其他输出写进日志；ffmpeg 失败时抛出异常。
     */
    File runOperate(File input, File outDir, String format) throws Exception {
        // Rejects a missing path or a directory before any directory is created or ffmpeg is
        // started.
        if (!input.isFile()) {
            throw new IllegalArgumentException(res.getString("toolboxInputRequired"));
        }
        if (outDir != null) {
            FileUtil.mkdir(outDir);
        }
        String in = input.getAbsolutePath();
        File out;
        List<String> command;
        switch (type) {
            case VIDEO_TRANSCODE -> {
                // 目标容器的默认编码器
                out = ToolBoxFfmpegRunner.outFile(input, outDir, "_transcode", format);
                command = ToolBoxFfmpegRunner.command("-i", in, out.getAbsolutePath());
            }
            case AUDIO_TRANSCODE -> {
                out = ToolBoxFfmpegRunner.outFile(input, outDir, "_transcode", format);
                // -vn drops every video stream, such as embedded cover art, so only audio is
                // encoded.
                command = ToolBoxFfmpegRunner.command("-i", in, "-vn", out.getAbsolutePath());
            }
            case VIDEO_TO_H264 -> {
                out = ToolBoxFfmpegRunner.outFile(input, outDir, "_h264", "mp4");
                // Video is re-encoded with libx264 and audio with AAC, whatever the input codecs
                // are.
                command = ToolBoxFfmpegRunner.command("-i", in, "-c:v", "libx264", "-c:a", "aac", out.getAbsolutePath());
            }
            case VIDEO_TO_H265 -> {
                // hvc1 标签让 Apple 的播放器也能识别 mp4 里的 HEVC
                out = ToolBoxFfmpegRunner.outFile(input, outDir, "_h265", "mp4");
                command = ToolBoxFfmpegRunner.command("-i", in, "-c:v", "libx265", "-tag:v", "hvc1", "-c:a", "aac", out.getAbsolutePath());
            }
            default -> throw new IllegalArgumentException(type.name());
        }
        // Uses a one-element array so the line callback can update it. Only the background thread
        // running runOperate reads or writes it.
        double[] duration = {0};
        // The reset is posted to the event thread, as are all later progress updates.
        SwingUtilities.invokeLater(() -> progressBar.setValue(0));
        runner.run(command, line -> {
            Matcher time = TIME.matcher(line);
            // Progress lines are handled here and never logged. Example: a duration of 90.5 s and
            // time=00:00:45.25 give 45.25 × 100 / 90.5 = 50 percent. Values past the duration are
            // capped at 100, and while no duration has been seen the bar shows 0.
            if (time.find()) {
                int percent = duration[0] > 0 ? (int) Math.min(100, seconds(time) * 100 / duration[0]) : 0;
                SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
                return;
            }
            Matcher d = DURATION.matcher(line);
            // Once a non-zero duration is stored, later Duration lines are ignored.
            if (duration[0] == 0 && d.find()) {
                duration[0] = seconds(d);
            }
            SwingUtilities.invokeLater(() -> logArea.append(line + "\n"));
        });
        // Reached only when run returns normally. A non-zero exit throws first and leaves the bar
        // where it stopped.
        SwingUtilities.invokeLater(() -> progressBar.setValue(100));
        return out;
    }

    private static double seconds(Matcher m) {
        // Example: 00:01:30.50 gives 0 × 3600 + 1 × 60 + 30.5 = 90.5 seconds.
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }

    @Override
    public void dispose() {
        // Closing the dialog force-kills a running encode through the shared runner.
        runner.stop();
        super.dispose();
    }
}
