/*
 * Lists the saved user page extraction records from UserPageExtractHistoryStore in a read-only,
 * modeless table and lets the user act on the selected row. refreshTable reloads the store into
 * both the table model and the tableRecords list in the same order, so a selected row index maps
 * straight to its record. The button panel and the right-click menu call the same handlers. Each
 * handler reads the selection through getSelectedRecord, and any that changes the store refreshes
 * the table afterwards. Continuing an extraction closes this window and passes the record back to
 * the owning UserPageUrlInsertDialog.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.history.UserPageExtractHistoryRecord;
import com.obdavex.kedo.history.UserPageExtractHistoryStore;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户提取历史记录窗口。
 * <p>
 * 独立窗口，列表展示用户名、备注、用户URL、创建时间、最后使用时间、条数、最新数据时间。右键：继续提取、添加/修改备注、复制链接、删除。
 * </p>
 */
public class UserPageExtractHistoryDialog extends JDialog {

    private static final Logger log = LoggerFactory.getLogger(UserPageExtractHistoryDialog.class);

    /**
     * The locale is picked by using the configured language value as an index into
     * LocaleEnum.values(), so that value must stay within the enum's range.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle(
            "client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * The owner window, which also receives the record when the user continues an extraction.
     */
    private final UserPageUrlInsertDialog insertDialog;
    private final DefaultTableModel tableModel;
    private final JTable table;
    /**
     * Holds the records in the same order as the table rows, so row i shows tableRecords.get(i).
     * No row sorter is installed, so the selected view row can index this list directly.
     */
    private final List<UserPageExtractHistoryRecord> tableRecords = new ArrayList<>();

    public UserPageExtractHistoryDialog(UserPageUrlInsertDialog insertDialog) {
        // Modeless, so the insert dialog that owns this window stays usable while the history is
        // open.
        super(insertDialog, res.getString("userPageExtractHistoryTitle"), Dialog.ModalityType.MODELESS);
        this.insertDialog = insertDialog;
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.75, 0.6);
        setLayout(new BorderLayout(8, 8));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setESCKey(this);

        String[] columns = {
                res.getString("userPageExtractHistoryColTitle"),
                res.getString("userPageExtractHistoryColRemark"),
                res.getString("userPageExtractHistoryColUrl"),
                res.getString("userPageExtractHistoryColCreateTime"),
                res.getString("userPageExtractHistoryColLastUsedTime"),
                res.getString("userPageExtractHistoryColItemCount"),
                res.getString("userPageExtractHistoryColLastDataTime")
        };
        // All cells are read-only. Remarks are changed only through the remark dialog, which
        // writes to the store and then reloads the table.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Columns keep the preferred widths set below, and the enclosing JScrollPane scrolls
        // sideways when their total, 1220 pixels, is wider than the window.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getColumnModel().getColumn(0).setPreferredWidth(200);
        table.getColumnModel().getColumn(1).setPreferredWidth(180);
        table.getColumnModel().getColumn(2).setPreferredWidth(280);
        table.getColumnModel().getColumn(3).setPreferredWidth(150);
        table.getColumnModel().getColumn(4).setPreferredWidth(150);
        table.getColumnModel().getColumn(5).setPreferredWidth(110);
        table.getColumnModel().getColumn(6).setPreferredWidth(150);
        table.setRowHeight(24);

        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem extractMoreItem = new JMenuItem(res.getString("userPageExtractHistoryExtractMore"));
        extractMoreItem.addActionListener(e -> extractMoreSelected());
        JMenuItem remarkItem = new JMenuItem(res.getString("userPageExtractHistoryEditRemark"));
        remarkItem.addActionListener(e -> editSelectedRemark());
        JMenuItem copyUrlItem = new JMenuItem(res.getString("copyLink"));
        copyUrlItem.addActionListener(e -> copySelectedUrl());
        JMenuItem deleteItem = new JMenuItem(res.getString("delete"));
        deleteItem.addActionListener(e -> deleteSelected());
        popupMenu.add(extractMoreItem);
        popupMenu.add(remarkItem);
        popupMenu.add(copyUrlItem);
        popupMenu.addSeparator();
        popupMenu.add(deleteItem);
        // The menu label is worked out each time the menu opens. The selected row has just been
        // set by the mouse handler, so a record with a non-blank remark shows "edit", and a blank
        // remark or no selection shows "add".
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                UserPageExtractHistoryRecord record = getSelectedRecord();
                if (record != null && StrUtil.isNotBlank(record.getRemark())) {
                    remarkItem.setText(res.getString("userPageExtractHistoryEditRemark"));
                } else {
                    remarkItem.setText(res.getString("userPageExtractHistoryAddRemark"));
                }
            }
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {}
        });

        // The row under the pointer is selected first, so the menu and its actions work on the
        // clicked row. Both press and release are checked because platforms differ on which of
        // them counts as the popup trigger.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                selectRowAt(e);
                maybeShowPopup(e, popupMenu);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                selectRowAt(e);
                maybeShowPopup(e, popupMenu);
            }
        });

        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);
        // Fills the table once while the dialog is being built. After that, only the refresh
        // button and the handlers that change the store reload it.
        refreshTable();
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton extractMoreButton = new JButton(res.getString("userPageExtractHistoryExtractMore"));
        extractMoreButton.addActionListener(e -> extractMoreSelected());
        JButton remarkButton = new JButton(res.getString("userPageExtractHistoryEditRemark"));
        remarkButton.addActionListener(e -> editSelectedRemark());
        JButton refreshButton = new JButton(res.getString("refresh"));
        refreshButton.addActionListener(e -> refreshTable());
        JButton copyUrlButton = new JButton(res.getString("copyLink"));
        copyUrlButton.addActionListener(e -> copySelectedUrl());
        JButton clearButton = new JButton(res.getString("clear"));
        // Clearing removes every stored record, but only after the user answers yes. Any other
        // answer, including closing the prompt, leaves the store as it is.
        clearButton.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(
                    this,
                    res.getString("userPageExtractHistoryClearConfirm"),
                    res.getString("message"),
                    JOptionPane.YES_NO_OPTION
            );
            if (confirm == JOptionPane.YES_OPTION) {
                UserPageExtractHistoryStore.getInstance().clear();
                refreshTable();
            }
        });
        JButton closeButton = new JButton(res.getString("close"));
        closeButton.addActionListener(e -> dispose());
        panel.add(extractMoreButton);
        panel.add(remarkButton);
        panel.add(refreshButton);
        panel.add(copyUrlButton);
        panel.add(clearButton);
        panel.add(closeButton);
        return panel;
    }

    /**
     * 刷新表格。
     */
    public void refreshTable() {
        // Empties both the model and tableRecords before reloading, so the two stay the same
        // length and order. A blank title or URL shows as "-", a blank remark as an empty cell,
        // and a null count or time as "-".
        tableModel.setRowCount(0);
        tableRecords.clear();
        List<UserPageExtractHistoryRecord> records = UserPageExtractHistoryStore.getInstance().listRecords();
        tableRecords.addAll(records);
        for (UserPageExtractHistoryRecord record : records) {
            tableModel.addRow(new Object[]{
                    StrUtil.blankToDefault(record.getTitle(), "-"),
                    StrUtil.blankToDefault(record.getRemark(), ""),
                    StrUtil.blankToDefault(record.getUrl(), "-"),
                    formatTime(record.getCreateTime()),
                    formatTime(record.getLastUsedTime()),
                    record.getLastItemCount() == null ? "-" : String.valueOf(record.getLastItemCount()),
                    formatTime(record.getLastItemUpdateTime())
            });
        }
    }

    /**
     * With no selection it shows a message and returns. Otherwise it disposes this window before
     * handing the record to the owner to start the extraction.
     */
    private void extractMoreSelected() {
        UserPageExtractHistoryRecord record = getSelectedRecord();
        if (record == null) {
            JOptionPane.showMessageDialog(
                    this,
                    res.getString("userPageExtractHistoryEmpty"),
                    res.getString("message"),
                    JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }
        dispose();
        insertDialog.startHistoryExtract(record);
    }

    /**
     * Does nothing silently when no row is selected or when the record's URL is blank.
     */
    private void copySelectedUrl() {
        UserPageExtractHistoryRecord record = getSelectedRecord();
        if (record == null || StrUtil.isBlank(record.getUrl())) {
            return;
        }
        ClipboardUtil.setStr(record.getUrl());
    }

    /**
     * Shows the current remark in a wrapping text area inside an OK/Cancel prompt. Only OK saves
     * the text, keyed by the record's URL, and then reloads the table.
     */
    private void editSelectedRemark() {
        UserPageExtractHistoryRecord record = getSelectedRecord();
        if (record == null) {
            JOptionPane.showMessageDialog(
                    this,
                    res.getString("userPageExtractHistoryEmpty"),
                    res.getString("message"),
                    JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }
        // A null remark becomes an empty string, so the text area always starts with text it can
        // edit.
        JTextArea textArea = new JTextArea(StrUtil.nullToEmpty(record.getRemark()), 5, 36);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(420, 140));
        String dialogTitle = StrUtil.isBlank(record.getRemark())
                ? res.getString("userPageExtractHistoryAddRemark")
                : res.getString("userPageExtractHistoryEditRemark");
        int confirm = JOptionPane.showConfirmDialog(
                this,
                scrollPane,
                dialogTitle,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE
        );
        if (confirm != JOptionPane.OK_OPTION) {
            return;
        }
        UserPageExtractHistoryStore.getInstance().updateRemark(record.getUrl(), textArea.getText());
        refreshTable();
    }

    /**
     * Unlike extract and remark, an empty selection returns without a message. Deletion asks for
     * confirmation and removes the record by its URL.
     */
    private void deleteSelected() {
        UserPageExtractHistoryRecord record = getSelectedRecord();
        if (record == null) {
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(
                this,
                res.getString("userPageExtractHistoryDeleteConfirm"),
                res.getString("message"),
                JOptionPane.YES_NO_OPTION
        );
        if (confirm == JOptionPane.YES_OPTION) {
            UserPageExtractHistoryStore.getInstance().remove(record.getUrl());
            refreshTable();
        }
    }

    /**
     * Returns null when nothing is selected (row -1) or when the row is outside tableRecords, so
     * callers only need to check for null.
     */
    private UserPageExtractHistoryRecord getSelectedRecord() {
        int row = table.getSelectedRow();
        if (row < 0 || row >= tableRecords.size()) {
            return null;
        }
        return tableRecords.get(row);
    }

    /**
     * A click below the last row gives -1, so the current selection is kept.
     */
    private void selectRowAt(MouseEvent e) {
        int row = table.rowAtPoint(e.getPoint());
        if (row >= 0) {
            table.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Shows the menu at the pointer, relative to the component that received the event.
     */
    private void maybeShowPopup(MouseEvent e, JPopupMenu popupMenu) {
        if (e.isPopupTrigger()) {
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * A null time becomes "-". Other times go through DateUtil.formatDateTime as a date-and-time
     * string.
     */
    private String formatTime(Date time) {
        if (time == null) {
            return "-";
        }
        return DateUtil.formatDateTime(time);
    }
}
