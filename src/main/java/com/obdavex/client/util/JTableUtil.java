/*
 * Hides a table column by pinning all its widths to zero.
 */
package com.obdavex.client.util;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * 表格工具
 */
public class JTableUtil {

    /**
     * 隐藏一列：宽度设为 0，列仍留在模型里（getValueAt 还能读到）
     */
    public static void hideColumn(JTable table, int columnIndex) {
        TableColumn column = table.getColumnModel().getColumn(columnIndex);
        column.setMinWidth(0);
        column.setMaxWidth(0);
        column.setPreferredWidth(0);
        column.setWidth(0);
        // Without this the user could drag the zero-width column open again.
        column.setResizable(false);
    }
}
