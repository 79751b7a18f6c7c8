/*
 * Keeps a deduplicated table of links, each with a state cell, and sends chosen rows to the main
 * window's URL parser on the batch executor. The URL set and the table model change only on the
 * event thread. Worker threads report progress through setState, which finds a row by its URL, so
 * a row deleted in the meantime is simply not updated. A status combo and a search box filter the
 * view through a row sorter, so selections are converted to model indexes before use.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.common.model.BatchUrlItem;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.component.BatchParseStatusFilter;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import lombok.extern.slf4j.Slf4j;

/**
 * 批量下载的链接列表（非模态）：粘贴或由网页链接提取转来的链接，逐个交给主界面解析并下载。
 * 解析状态列的文字就是 BatchParseStatusFilter 按状态筛选时匹配的文字，所以固定用中文。
 */
@Slf4j
public class BatchUrlListDialog extends JDialog {

    /**
     * Loaded once per class from the selected language index; only labels come from it, never the
     * state strings.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client",
            LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * Model column indexes: column 0 holds the running number, column 1 the URL and column 2 the
     * state text.
     */
    static final int COL_URL = 1;
    static final int COL_STATE = 2;

    /**
     * An empty state means not yet parsed. parse submits rows whose state is empty or starts with
     * STATE_FAIL, so failed rows can be retried and all others are skipped.
     */
    static final String STATE_WAIT = "准备解析";
    static final String STATE_PARSING = "解析中";
    static final String STATE_OK = "已解析";
    static final String STATE_FAIL = "解析失败：";
    /** 解析后下载已提交：按“已解析”和“已下载”筛选都算 */
    static final String STATE_DOWNLOADED = STATE_OK + "，已下载";

    /** 表中已有的链接，只在 EDT 上改动 */
    private final Set<String> urls = new HashSet<>();
    final DefaultTableModel tableModel;
    final JTable table;
    private final TableRowSorter<DefaultTableModel> sorter;
    final JTextArea inputArea = new JTextArea(4, 60);
    final JTextField searchField = new JTextField(20);
    final JComboBox<String> statusCombo = new JComboBox<>();
    final JButton addButton = new JButton(res.getString("batchUrlAdd"));
    final JButton parseAllButton = new JButton(res.getString("batchUrlParseAll"));
    final JButton parseSelectedButton = new JButton(res.getString("batchUrlParseSelected"));
    final JButton deleteButton = new JButton(res.getString("delete"));
    final JButton clearButton = new JButton(res.getString("clear"));

    public BatchUrlListDialog(List<BatchUrlItem> items) {
        super(App.mainFrame, res.getString("batchDownload"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.55, 0.6);
        setLayout(new BorderLayout(8, 8));

        tableModel = new DefaultTableModel(new String[]{
                res.getString("batchColIndex"), res.getString("batchColUrl"), res.getString("batchColState")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(COL_URL).setPreferredWidth(500);
        // The sorter sits between the view and the model, so every view row index from the table
        // must go through convertRowIndexToModel.
        sorter = new TableRowSorter<>(tableModel);
        table.setRowSorter(sorter);

        JPanel north = new JPanel(new BorderLayout(4, 4));
        inputArea.setToolTipText(res.getString("batchUrlInputHint"));
        north.add(new JLabel(res.getString("batchUrlInputHint")), BorderLayout.NORTH);
        north.add(new JScrollPane(inputArea), BorderLayout.CENTER);
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filterPanel.add(addButton);
        filterPanel.add(new JLabel(res.getString("parseHistorySearch")));
        filterPanel.add(searchField);
        // Fills the status choices; applyFilter later passes the selected index to the same
        // helper.
        BatchParseStatusFilter.fillCombo(statusCombo, res);
        filterPanel.add(statusCombo);
        north.add(filterPanel, BorderLayout.SOUTH);
        add(north, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(parseAllButton);
        buttons.add(parseSelectedButton);
        buttons.add(deleteButton);
        buttons.add(clearButton);
        add(buttons, BorderLayout.SOUTH);

        addButton.addActionListener(e -> addInput());
        parseAllButton.addActionListener(e -> parse(false));
        parseSelectedButton.addActionListener(e -> parse(true));
        deleteButton.addActionListener(e -> deleteSelected());
        // Clears the URL set together with the rows, so the same links can be added again.
        clearButton.addActionListener(e -> {
            urls.clear();
            tableModel.setRowCount(0);
        });
        statusCombo.addActionListener(e -> applyFilter());
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
        // Initial items go through the same trimming and dedupe as later additions.
        addRows(items);
    }

    /**
     * 追加链接（重复的跳过），可在任意线程调用
     */
    public void addVideoList(List<BatchUrlItem> items) {
        // Copies the list on the caller's thread, so later changes to the caller's list cannot
        // affect the rows that are added.
        List<BatchUrlItem> copy = new ArrayList<>(items);
        if (SwingUtilities.isEventDispatchThread()) {
            addRows(copy);
        } else {
            SwingUtilities.invokeLater(() -> addRows(copy));
        }
    }

    /**
     * Runs on the event thread. Each URL is trimmed, and null items and blank URLs are skipped.
     * Set.add returning false drops duplicates. An added row is numbered as the current row count
     * plus one, so the third row shows 3, and it starts with an empty state.
     */
    private void addRows(List<BatchUrlItem> items) {
        for (BatchUrlItem item : items) {
            String url = item == null ? null : StrUtil.trim(item.getUrl());
            if (StrUtil.isNotBlank(url) && urls.add(url)) {
                tableModel.addRow(new Object[]{tableModel.getRowCount() + 1, url, ""});
            }
        }
    }

    private void addInput() {
        List<BatchUrlItem> items = new ArrayList<>();
        // Each non-blank trimmed line is reduced to the URL that MyUrlUtil.extractUrl finds in it,
        // and lines where it finds nothing are dropped. The input box is cleared afterwards even
        // if no row was added.
        for (String line : StrUtil.splitTrim(inputArea.getText(), '\n')) {
            String url = MyUrlUtil.extractUrl(line);
            if (StrUtil.isNotBlank(url)) {
                items.add(new BatchUrlItem().setUrl(url));
            }
        }
        addRows(items);
        inputArea.setText("");
    }

    private void applyFilter() {
        BatchParseStatusFilter.apply(sorter, searchField.getText(), statusCombo.getSelectedIndex(), COL_STATE);
    }

    /**
     * 解析未解析过的行（失败的可再解析）；selected 为 true 时只看选中的行
     */
    private void parse(boolean selected) {
        // Collects model indexes: either the selected view rows converted through the sorter, or
        // every model row.
        List<Integer> rows = new ArrayList<>();
        if (selected) {
            for (int row : table.getSelectedRows()) {
                rows.add(table.convertRowIndexToModel(row));
            }
        } else {
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                rows.add(i);
            }
        }
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int row : rows) {
            String state = String.valueOf(tableModel.getValueAt(row, COL_STATE));
            // Example: a row reading 已解析 or 解析中 is skipped, while an empty row or one reading
            // 解析失败：timeout is submitted again.
            if (!state.isEmpty() && !state.startsWith(STATE_FAIL)) {
                continue;
            }
            String url = String.valueOf(tableModel.getValueAt(row, COL_URL));
            // The row is marked waiting on the event thread before its task is queued. A second
            // click before the task starts therefore no longer sees an empty state and does not
            // submit the row twice.
            tableModel.setValueAt(STATE_WAIT, row, COL_STATE);
            futures.add(CompletableFuture.runAsync(() -> {
                setState(url, STATE_PARSING);
                try {
                    // 与解析历史的重新解析一样静默：结果写在状态列，不弹桌面对话框
                    MainWindow.getInstance().parseUrl(new UrlParseParam().setUrl(url).setBatch(true).setSilent(true).setSelectQuality(false));
                    // parseUrl returning without throwing counts as parsed with the download
                    // submitted.
                    setState(url, STATE_DOWNLOADED);
                } catch (Exception e) {
                    log.warn("batch parse fail: {}", url, e);
                    // A failure stores the exception message after the prefix, or the exception's
                    // simple class name when the message is blank.
                    setState(url, STATE_FAIL + StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
                }
            }, GlobalExecutor.getBatchExecutor()));
        }
        // Nothing is notified when every chosen row was skipped; otherwise the notice reports how
        // many rows this call submitted.
        if (!futures.isEmpty()) {
            // 这次提交的链接都解析结束后，按“批量解析完成通知”推送
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() ->
                    MessageManageHelper.notifyBatchExtractFinish(false, res.getString("batchVideoItemCount").formatted(futures.size())));
        }
    }

    /**
     * 按链接找行（期间可能删了行），在 EDT 上改状态
     */
    private void setState(String url, String state) {
        // Updates the first row whose URL equals the given one; URLs are unique in the table.
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                if (url.equals(tableModel.getValueAt(i, COL_URL))) {
                    tableModel.setValueAt(state, i, COL_STATE);
                    return;
                }
            }
        });
    }

    private void deleteSelected() {
        // 先全部换成模型行号，再从后往前删
        int[] rows = table.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            rows[i] = table.convertRowIndexToModel(rows[i]);
        }
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            // The URL is also removed from the set, so it can be added again later.
            urls.remove(String.valueOf(tableModel.getValueAt(rows[i], COL_URL)));
            tableModel.removeRow(rows[i]);
        }
    }
}
