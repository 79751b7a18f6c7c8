/*
 * Builds fresh table models for the resource extraction list, in which only the selection column
 * can be edited.
 */
package com.obdavex.client.model;

import javax.swing.table.DefaultTableModel;

/**
 * 网页资源提取列表（ExtractResourceListDialog）的表格模型：每行 [标题, 链接, 类型, 选择, 提取状态, 资源本身]。
 */
public class ExtractResourceItemListTable {

    /** 列，顺序即列号 */
    public enum header {
        /**
         * Ordinals are used as column indices, so this order must stay aligned with COLUMN_NAMES.
         */
        title, url, resourceType, selectState, extractState, self
    }

    private static final String[] COLUMN_NAMES = {"标题", "链接", "类型", "选择", "状态", ""};

    private ExtractResourceItemListTable() {
    }

    public static DefaultTableModel prepareTableModel() {
        return new DefaultTableModel(COLUMN_NAMES, 0) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Declaring Boolean for the selection column makes JTable render and edit it as a
                // checkbox. Every other column is a read-only Object.
                return columnIndex == header.selectState.ordinal() ? Boolean.class : Object.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == header.selectState.ordinal();
            }
        };
    }
}
