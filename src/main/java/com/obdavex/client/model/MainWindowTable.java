/*
 * Keeps a single table model whose rows mirror download tasks, newest on top, together with a
 * per-status count that follows the status text shown in each row. Rows are written through
 * fillRow, which reads the task's status once and returns it, so the count and the cell agree even
 * while download threads change the task. Count changes notify the optional statisticListener.
 * refreshStatistic rebuilds the counts from scratch when they need resyncing.
 */
package com.obdavex.client.model;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.DownloadStatusEnum;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import lombok.Getter;
import lombok.Setter;

/**
 * 主界面下载列表的表格模型：每行显示一个 DownloaderItem，第 DownloaderItem.SELF_INDEX 列是它本身；
 * 另按状态计数（界面底部的统计）。只在界面线程里调用。
 */
public class MainWindowTable {

    public static final int COL_ID = 0;
    public static final int COL_TITLE = 1;
    public static final int COL_SIZE = 2;
    public static final int COL_PROGRESS = 3;
    public static final int COL_STATUS = 4;
    public static final int COL_CREATE_TIME = 5;
    public static final int COL_ERROR = 6;

    @Getter
    private static final MainWindowTable INSTANCE = new MainWindowTable();

    @Getter
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[DownloaderItem.SELF_INDEX + 1], 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    /**
     * An EnumMap keyed by status. getStatusCount reads statuses that were never counted as 0.
     */
    private final Map<DownloadStatusEnum, Integer> statusCount = new EnumMap<>(DownloadStatusEnum.class);

    /** 统计变化时调用（主界面更新统计文字） */
    @Setter
    private Runnable statisticListener;

    private MainWindowTable() {
    }

    public void addRow(DownloaderItem item) {
        // Inserting at row 0 puts the newest task on top. fillRow then fills the empty row, and
        // the status it returns is counted.
        tableModel.insertRow(0, new Object[DownloaderItem.SELF_INDEX + 1]);
        markStatus(fillRow(0, item));
    }

    /**
     * 按任务当前的状态与进度刷新它所在的行；状态变了时更新计数。
     * 下载线程随时会改状态，所以计数用 fillRow 写进行里的那一次读到的状态
     */
    public void refreshRow(DownloaderItem item) {
        int row = indexOf(item);
        if (row < 0) {
            return;
        }
        Object old = tableModel.getValueAt(row, COL_STATUS);
        DownloadStatusEnum status = fillRow(row, item);
        // Example: if the cell showed one status text and the task now has a different status, the
        // old text's status loses one and the new status gains one. Identical text, or null both
        // before and after, leaves the counts alone.
        if (status == null ? old != null : !status.getDesc().equals(old)) {
            // The old status is taken from the cell text rather than from the task, because the
            // task may already have changed.
            unmarkStatus(shownStatus(old));
            markStatus(status);
        }
    }

    /** 行里显示的状态文字对应的状态（计数按它算） */
    private static DownloadStatusEnum shownStatus(Object desc) {
        // Matches descriptions one by one. A null or unknown text gives null, which markStatus and
        // unmarkStatus ignore.
        for (DownloadStatusEnum e : DownloadStatusEnum.values()) {
            if (e.getDesc().equals(desc)) {
                return e;
            }
        }
        return null;
    }

    public int indexOf(DownloaderItem item) {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // Compares by identity, because Lombok's field-based equals could match a different
            // task with the same values. A task that is not found gives -1.
            if (tableModel.getValueAt(i, DownloaderItem.SELF_INDEX) == item) {
                return i;
            }
        }
        return -1;
    }

    public DownloaderItem getItem(int rowIndex) {
        return (DownloaderItem) tableModel.getValueAt(rowIndex, DownloaderItem.SELF_INDEX);
    }

    /**
     * 状态改变之前调用：从原状态的计数里减掉一个
     */
    public void unmarkStatus(DownloadStatusEnum status) {
        if (status != null) {
            // An existing count is clamped so it does not fall below zero.
            statusCount.merge(status, -1, (a, b) -> Math.max(0, a + b));
            fireStatistic();
        }
    }

    private void markStatus(DownloadStatusEnum status) {
        if (status != null) {
            statusCount.merge(status, 1, Integer::sum);
            fireStatistic();
        }
    }

    public void cancelRow(int rowIndex) {
        DownloaderItem item = getItem(rowIndex);
        // The shown status loses its count before the task is set to CANCEL, so the row ends up
        // counted once, under CANCEL.
        unmarkStatus(shownStatus(tableModel.getValueAt(rowIndex, COL_STATUS)));
        item.setDownloadStatusEnum(DownloadStatusEnum.CANCEL);
        markStatus(DownloadStatusEnum.CANCEL);
        fillRow(rowIndex, item);
    }

    public void deleteRow(int rowIndex) {
        // 减掉行里显示（计过数）的状态；先删行，统计里的总数才是删后的行数
        DownloadStatusEnum shown = shownStatus(tableModel.getValueAt(rowIndex, COL_STATUS));
        tableModel.removeRow(rowIndex);
        unmarkStatus(shown);
    }

    /**
     * 按各行任务的当前状态重算计数并刷新每一行
     */
    public void refreshStatistic() {
        // Clearing first means tasks already removed from the model leave no stale count.
        // Listeners fire once after the loop, not once per row.
        statusCount.clear();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            DownloadStatusEnum status = fillRow(i, getItem(i));
            if (status != null) {
                statusCount.merge(status, 1, Integer::sum);
            }
        }
        fireStatistic();
    }

    public int getStatusCount(DownloadStatusEnum status) {
        return statusCount.getOrDefault(status, 0);
    }

    private void fireStatistic() {
        if (statisticListener != null) {
            statisticListener.run();
        }
    }

    /**
     * 返回写进行里的状态（只读一次）
     */
    private DownloadStatusEnum fillRow(int row, DownloaderItem item) {
        // The status is read once and used for both the cell and the return value, so a concurrent
        // change cannot make them differ.
        DownloadStatusEnum status = item.getDownloadStatusEnum();
        tableModel.setValueAt(item.getId(), row, COL_ID);
        tableModel.setValueAt(item.getTitle(), row, COL_TITLE);
        tableModel.setValueAt(StrUtil.nullToEmpty(item.getSize()), row, COL_SIZE);
        tableModel.setValueAt(StrUtil.nullToEmpty(item.getDownloadProcess()), row, COL_PROGRESS);
        tableModel.setValueAt(status == null ? null : status.getDesc(), row, COL_STATUS);
        tableModel.setValueAt(item.getCreateTime() == null ? "" : DateUtil.formatDateTime(item.getCreateTime()), row, COL_CREATE_TIME);
        tableModel.setValueAt(StrUtil.nullToEmpty(item.getErrorMessage()), row, COL_ERROR);
        // The task itself goes in the last column, which indexOf and getItem depend on.
        tableModel.setValueAt(item, row, DownloaderItem.SELF_INDEX);
        return status;
    }
}
