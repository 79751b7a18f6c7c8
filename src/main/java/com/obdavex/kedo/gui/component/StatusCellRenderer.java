/*
 * Colours the text of table cells according to the download status their value names, by matching
 * the value's text against each status description.
 */
package com.obdavex.kedo.gui.component;

import com.obdavex.common.enums.DownloadStatusEnum;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 按下载状态设置文字颜色
 */
public class StatusCellRenderer extends DefaultTableCellRenderer {

    // 柔和自然的颜色
    private static final Color SOFT_BLUE = new Color(0x0066CC);    // 天空蓝
    private static final Color SOFT_GREEN = new Color(0x009966);   // 海洋绿

    /**
     * The super call returns the shared renderer already set up with the value and with the
     * default or selection colours, and this override then replaces the foreground, even on
     * selected rows. Checks run in order and the first contains match wins, so text holding both
     * the downloading and failure descriptions shows green.
     */
    @Override
    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
        Component cellComponent = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);

        if (value != null) {
            String status = value.toString();
            if (status.contains(DownloadStatusEnum.DOWNLOADING.getDesc())) {
                cellComponent.setForeground(SOFT_GREEN);
            } else if (status.contains(DownloadStatusEnum.FINISH.getDesc())) {
                cellComponent.setForeground(SOFT_BLUE);
            } else if (status.contains(DownloadStatusEnum.FAIL.getDesc())) {
                cellComponent.setForeground(Color.RED);
            } else if (status.contains(DownloadStatusEnum.RETRY.getDesc()) ||
                       status.contains(DownloadStatusEnum.TEMPSTOP.getDesc()) ||
                       status.contains(DownloadStatusEnum.CANCEL.getDesc())) {
                cellComponent.setForeground(Color.PINK);
            } else {
                // Every cell is drawn by the same component, so unmatched statuses reset to the
                // table colour, or they would keep the previous cell's colour. Null values keep
                // whatever colour the super call set.
                cellComponent.setForeground(table.getForeground());
            }
        }

        return cellComponent;
    }
}
