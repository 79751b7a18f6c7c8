/*
 * Collects sniffed media links in a table. addSnifferItem can be called from any thread and queues
 * the row insert onto the event thread; there the urls set drops repeats and items keeps the same
 * order as the table rows. Download turns each selected row into a VideoInfo that carries the
 * sniffed request headers, submits it to MainWindow on the batch executor, and writes the outcome
 * into the state column on the event thread. Copy puts the selected links on the clipboard.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.SnifferItemModel;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import lombok.extern.slf4j.Slf4j;

/**
 * 嗅探到的媒体列表（非模态）。嗅探线程调用 addSnifferItem，界面更新转到 EDT；
 * 每行可以下载（带上嗅探到的请求头，交给主界面的下载列表）或复制链接。
 * 关闭时只隐藏，浏览器窗口关闭时会再把它显示出来。
 */
@Slf4j
public class SnifferUrlListDialog extends JDialog {

    private static final ResourceBundle res = ResourceBundle.getBundle("client",
            LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * These are positions in the header array built by the constructor: 0 is the index, 1 the URL,
     * 2 the media type and 3 the state.
     */
    static final int COL_URL = 1;
    static final int COL_STATE = 3;

    /** 与表格行一一对应，只在 EDT 上改动 */
    private final List<SnifferItemModel> items = new ArrayList<>();
    /** 同一个链接只列一次（一个视频常有多次分段请求） */
    private final Set<String> urls = new HashSet<>();
    final DefaultTableModel tableModel;
    final JTable table;
    final JButton downloadButton = new JButton(res.getString("snifferDownload"));
    final JButton copyButton = new JButton(res.getString("copyLink"));
    final JButton clearButton = new JButton(res.getString("clear"));

    public SnifferUrlListDialog() {
        super(App.mainFrame, res.getString("snifferListTitle"));
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.5, 0.5);
        setLayout(new BorderLayout(8, 8));
        tableModel = new DefaultTableModel(new String[]{
                res.getString("batchColIndex"), res.getString("batchColUrl"), res.getString("snifferColMediaType"), res.getString("batchColState")}, 0) {
            // Cells are read-only for the user; only code changes the state column.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(COL_URL).setPreferredWidth(500);
        add(new JScrollPane(table), BorderLayout.CENTER);

        downloadButton.addActionListener(e -> downloadSelected());
        copyButton.addActionListener(e -> copySelected());
        clearButton.addActionListener(e -> {
            // Clears both collections together with the table so that row indexes stay aligned
            // with items.
            items.clear();
            urls.clear();
            tableModel.setRowCount(0);
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(downloadButton);
        buttons.add(copyButton);
        buttons.add(clearButton);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * 可在任意线程调用
     */
    public void addSnifferItem(SnifferItemModel item) {
        // Null items and blank URLs are dropped on the calling thread, before anything is queued.
        if (item == null || StrUtil.isBlank(item.getUrl())) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            // The duplicate check runs on the event thread, so urls is only touched on that
            // thread.
            if (!urls.add(item.getUrl())) {
                return;
            }
            items.add(item);
            // The first column shows the list size after the add, so rows are numbered from 1.
            tableModel.addRow(new Object[]{items.size(), item.getUrl(), StrUtil.nullToEmpty(item.getMediaType()), ""});
        });
    }

    private void downloadSelected() {
        for (int row : table.getSelectedRows()) {
            // Converts the view row to a model row before indexing items, so a sorted or filtered
            // view still maps to the right item.
            int index = table.convertRowIndexToModel(row);
            SnifferItemModel item = items.get(index);
            tableModel.setValueAt("准备下载", index, COL_STATE);
            // The submission runs off the event thread. The state cell changes again only after
            // putVideoInfoIntoDownload returns or throws.
            GlobalExecutor.getBatchExecutor().submit(() -> {
                String state;
                try {
                    MainWindow.getInstance().putVideoInfoIntoDownload(toVideoInfo(item), null);
                    state = "已提交下载";
                } catch (Exception e) {
                    log.error("sniffed item download fail: {}", item.getUrl(), e);
                    // Uses the exception's class name when its message is blank.
                    state = "提交失败：" + StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName());
                }
                String finalState = state;
                SwingUtilities.invokeLater(() -> {
                    // 期间列表可能被清空
                    int i = items.indexOf(item);
                    if (i >= 0) {
                        tableModel.setValueAt(finalState, i, COL_STATE);
                    }
                });
            });
        }
    }

    /**
     * 嗅探到的链接就是下载地址，下载时带上嗅探到的请求头
     */
    private static VideoInfo toVideoInfo(SnifferItemModel item) {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(item.getUrl(), null);
        // Fills in an extension only when createVideoInfoByUrl left it blank, guessing from the
        // MIME type. For example, "application/vnd.apple.mpegurl" gives m3u8, "audio/mp4" gives
        // mp3, and anything else, including an empty type, gives mp4.
        if (StrUtil.isBlank(videoInfo.getSelectedVideoInfoItem().getFileExt())) {
            String type = StrUtil.nullToEmpty(item.getMediaType()).toLowerCase();
            String ext = type.contains("mpegurl") ? "m3u8" : type.startsWith("audio/") ? "mp3" : "mp4";
            videoInfo.getSelectedVideoInfoItem().setFileExt(ext);
        }
        videoInfo.getDownloadConfig().setHeaders(item.getRequestHeaders());
        return videoInfo;
    }

    private void copySelected() {
        StringJoiner joiner = new StringJoiner("\n");
        for (int row : table.getSelectedRows()) {
            joiner.add(items.get(table.convertRowIndexToModel(row)).getUrl());
        }
        // When no row is selected nothing is copied, and the clipboard is left as it was.
        if (joiner.length() > 0) {
            ClipboardUtil.setStr(joiner.toString());
        }
    }
}
