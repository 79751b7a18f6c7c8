/*
 * Shows the video list callback records from VideoListCallbackRecordStore in a read-only, modeless
 * table, one row per record in listRecords order. refreshTable rebuilds every row from the store.
 * The format helpers turn each record's times, update flags and parse status into display text.
 * Clearing empties the store after a yes/no prompt and then refreshes. Copying the URL, by button
 * or by double-click, reads the text already shown in the URL column rather than the record.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.monitor.VideoListCallbackParseStatus;
import com.obdavex.kedo.monitor.VideoListCallbackRecord;
import com.obdavex.kedo.monitor.VideoListCallbackRecordStore;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoListCallbackHistoryDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(VideoListCallbackHistoryDialog.class);

    /**
     * Chooses the locale by using the configured language value as an index into
     * LocaleEnum.values().
     */
    private static final ResourceBundle res = ResourceBundle.getBundle(
            "client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    private final DefaultTableModel tableModel;
    private final JTable table;

    public VideoListCallbackHistoryDialog(Window owner) {
        super(owner, res.getString("videoListMonitorCallbackHistory"), Dialog.ModalityType.MODELESS);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.75, 0.65);
        setLayout(new BorderLayout(8, 8));

        String[] columns = {
                res.getString("videoListMonitorColTitle"),
                res.getString("videoListMonitorColUrl"),
                res.getString("videoListMonitorColAuthor"),
                res.getString("videoListMonitorColTime"),
                res.getString("videoListMonitorColNewItem"),
                res.getString("videoListMonitorColParseStatus")
        };
        // Every cell is read-only, so a double-click copies the URL instead of starting an edit.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Columns keep their preferred widths, and the scroll pane handles overflow sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getColumnModel().getColumn(0).setPreferredWidth(220);
        table.getColumnModel().getColumn(1).setPreferredWidth(360);
        table.getColumnModel().getColumn(2).setPreferredWidth(120);
        table.getColumnModel().getColumn(3).setPreferredWidth(150);
        table.getColumnModel().getColumn(4).setPreferredWidth(60);
        table.getColumnModel().getColumn(5).setPreferredWidth(160);
        // A double-click copies the URL of the selected row. The first click of the pair has
        // already selected that row.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    copySelectedUrl();
                }
            }
        });

        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);
        refreshTable();
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton refreshButton = new JButton(res.getString("refresh"));
        refreshButton.addActionListener(e -> refreshTable());
        JButton copyUrlButton = new JButton(res.getString("copyLink"));
        copyUrlButton.addActionListener(e -> copySelectedUrl());
        JButton clearButton = new JButton(res.getString("clear"));
        clearButton.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(
                    this,
                    res.getString("videoListMonitorClearHistoryConfirm"),
                    res.getString("message"),
                    JOptionPane.YES_NO_OPTION
            );
            if (confirm == JOptionPane.YES_OPTION) {
                VideoListCallbackRecordStore.getInstance().clear();
                refreshTable();
            }
        });
        JButton closeButton = new JButton(res.getString("close"));
        closeButton.addActionListener(e -> dispose());
        panel.add(refreshButton);
        panel.add(copyUrlButton);
        panel.add(clearButton);
        panel.add(closeButton);
        return panel;
    }

    /**
     * Drops all rows and re-adds one per stored record. Blank title, play URL or author show as
     * "-".
     */
    public void refreshTable() {
        tableModel.setRowCount(0);
        List<VideoListCallbackRecord> records = VideoListCallbackRecordStore.getInstance().listRecords();
        for (VideoListCallbackRecord record : records) {
            tableModel.addRow(new Object[]{
                    StrUtil.blankToDefault(record.getTitle(), "-"),
                    StrUtil.blankToDefault(record.getPlayUrl(), "-"),
                    StrUtil.blankToDefault(record.getAuthor(), "-"),
                    formatTime(record),
                    formatNewItem(record),
                    formatParseStatus(record)
            });
        }
    }

    /**
     * Uses the first value present, in order: video create time, then received time, both
     * formatted as date-time, then the raw callback time string, then "-".
     */
    private String formatTime(VideoListCallbackRecord record) {
        Date time = record.getVideoCreateTime();
        if (time == null) {
            time = record.getReceivedTime();
        }
        if (time != null) {
            return DateUtil.formatDateTime(time);
        }
        return StrUtil.blankToDefault(record.getCallbackTime(), "-");
    }

    /**
     * A record whose update flag is false or null is labelled a heartbeat, whatever its newItem
     * flag. Update true with newItem true is "new". Update true with newItem false or null is
     * "full".
     */
    private String formatNewItem(VideoListCallbackRecord record) {
        if (!Boolean.TRUE.equals(record.getUpdate())) {
            return res.getString("videoListMonitorItemType.heartbeat");
        }
        if (Boolean.TRUE.equals(record.getNewItem())) {
            return res.getString("videoListMonitorItemType.new");
        }
        return res.getString("videoListMonitorItemType.full");
    }

    /**
     * Builds the status text from a resource key made from the enum name, falling back to the bare
     * name when that key is missing. A non-blank parse message is added in parentheses, preferring
     * its own resource key.
     */
    private String formatParseStatus(VideoListCallbackRecord record) {
        VideoListCallbackParseStatus status = record.getParseStatus();
        if (status == null) {
            return "-";
        }
        String key = "videoListMonitorParseStatus." + status.name();
        String text = res.containsKey(key) ? res.getString(key) : status.name();
        if (StrUtil.isNotBlank(record.getParseMessage())) {
            String msgKey = "videoListMonitorParseMsg." + record.getParseMessage();
            if (res.containsKey(msgKey)) {
                text += " (" + res.getString(msgKey) + ")";
            } else if (!record.getParseMessage().equals(status.name())) {
                text += " (" + record.getParseMessage() + ")";
            }
        }
        return text;
    }

    /**
     * Does nothing when no row is selected.
     */
    private void copySelectedUrl() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        // Column 1 holds the play URL as displayed. No sorter is installed, so the view row also
        // indexes the model.
        Object url = tableModel.getValueAt(row, 1);
        // "-" is the placeholder refreshTable puts in for a blank URL, so it is never copied.
        if (url != null && StrUtil.isNotBlank(url.toString()) && !"-".equals(url.toString())) {
            ClipboardUtil.setStr(url.toString());
        }
    }
}
