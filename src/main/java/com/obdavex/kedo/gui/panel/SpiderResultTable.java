/*
 * Holds the headers, host and vid for one result table and builds the DynamicPagingTableModel that
 * backs it. Columns are a sequence-number column, one string column per header, a fetch-time
 * column and an editable Boolean selection column. prepareTableModel encodes this layout in three
 * arrays with the same indexing, which the anonymous subclass reads for column types and
 * editability. If building the model fails in the constructor, a three-column placeholder model is
 * used instead. updateHeaders replaces the model rather than changing it, so rows added earlier
 * are dropped and anyone holding the old model keeps that old model.
 */
package com.obdavex.kedo.gui.panel;

import cn.hutool.json.JSONObject;

import com.obdavex.kedo.gui.component.DynamicPagingTableModel;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpiderResultTable {
    private static final Logger log = LoggerFactory.getLogger(SpiderResultTable.class);
    //表头
    List<String> headerList;
    //表格模型对象
    private DynamicPagingTableModel tableModel;
    private String host;
    private String vid;

    public SpiderResultTable(List<String> header, String host, String vid) {
        this.headerList = header;
        this.host = host;
        this.vid = vid;
        // A null header list, for example, makes headerList.size() throw inside prepareTableModel,
        // and that exception is caught here.
        try {
            this.tableModel = prepareTableModel();
        } catch (Exception e) {
            log.error("SpiderResultTable初始化失败，headers: {}, host: {}, vid: {}",
                    header, host, vid, e);
            //申请一个空的tableModel
            this.tableModel = new DynamicPagingTableModel(host, vid,
                    List.of("序号", "数据加载失败", "选择"));
        }
    }

    public String getHost() {
        return host;
    }

    public String getVid() {
        return vid;
    }

    public DynamicPagingTableModel getTableModel() {
        return tableModel;
    }

    /**
     * 选择列总是在序号，字段列表，抓取时间，选择列中的最后一个
     */
    public int getSelectStatusIndex() {
        // Columns are sequence number, the fields, fetch time, then select, so with n headers
        // there are n + 3 columns and the select column is the last one, index n + 2.
        return headerList.size() + 2;
    }

    /**
     * 向表格添加多行数据
     *
     * @param dataList 行数据JsonObject({item：data})
     */
    public synchronized void addData(List<JSONObject> dataList) {

        // A null model, a null list and an empty list all end the same way: a warning is logged
        // and nothing is added.
        if (tableModel != null && dataList != null && !dataList.isEmpty()) {
            // Reads the field once, so every row in this call goes to the same model.
            DynamicPagingTableModel dynamicPagingTableModel = this.tableModel;
            for (JSONObject jsonObject : dataList) {
                try {
                    // Each row is added on its own; a row that throws is logged and skipped, and
                    // the remaining rows are still added.
                    dynamicPagingTableModel.addData(jsonObject);
                } catch (Exception e) {
                    log.error("添加数据失败: {}", jsonObject, e);
                }
            }
        } else {
            log.warn("尝试添加数据到空的tableModel或数据列表为空");
        }
    }

    /**
     * 更新表头：表头变换意味着表格之前的数据就没用了，所以重新创建表格模型
     */
    public void updateHeaders(List<String> headers) {
        // headerList must be set before prepareTableModel runs, because the column arrays are
        // sized from this field.
        this.headerList = headers;
        //生成新的表格模型
        this.tableModel = prepareTableModel();
    }


    /**
     * 准备表格模型，设置列名
     */
    public DynamicPagingTableModel prepareTableModel() {
        // 设置表格列名
        String[] columnNames = new String[headerList.size() + 3];
        // 将字段拷贝到数组中
        for (int i = 0; i < headerList.size(); i++) {
            // Example: headers [title, url] give 5 columns: 0 sequence number, 1 title, 2 url, 3
            // fetch time, 4 select, and getSelectStatusIndex returns 4.
            columnNames[i + 1] = headerList.get(i);
        }
        // 设置增加序号列
        columnNames[0] = "序号";
        // With an empty header list the arrays have 3 entries, and the fetch-time and select
        // columns sit at indexes 1 and 2.
        columnNames[columnNames.length - 2] = "抓取时间";
        columnNames[columnNames.length - 1] = "选择";
        //设定列数据类型
        Class<?>[] columnTypes = new Class[headerList.size() + 3];
        for (int i = 0; i < headerList.size(); i++) {
            columnTypes[i + 1] = String.class;
        }
        columnTypes[0] = String.class;  // 序号列
        columnTypes[columnNames.length - 2] = String.class; // 抓取时间列
        columnTypes[columnNames.length - 1] = Boolean.class; // 选择列
        //设置哪一列可编辑
        boolean[] columnEditable = new boolean[headerList.size() + 3];
        for (int i = 0; i < headerList.size(); i++) { //headers默认不可编辑
            columnEditable[i + 1] = false;
        }
        columnEditable[0] = false;  // 序号列
        columnEditable[columnNames.length - 2] = false; // 抓取时间列
        columnEditable[columnNames.length - 1] = true; // 选择列

        //创建表格模型
        DynamicPagingTableModel dynamicPagingTableModel = new DynamicPagingTableModel(host, vid, Arrays.asList(columnNames)) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // 只有当列索引在columnTypes数组范围内时才返回对应的类型
                if (columnIndex < columnTypes.length && columnIndex >= 0) {
                    // The anonymous model captures columnTypes and columnEditable, so each model
                    // keeps the arrays from the build that created it.
                    return columnTypes[columnIndex];
                }
                // 默认返回Object类型作为兜底
                return Object.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Only the last, select, column returns true; any index outside the array is
                // read-only.
                if (columnIndex < columnEditable.length && columnIndex >= 0) {
                    return columnEditable[columnIndex];
                }
                //超出范围，都不可编辑
                return false;
            }
        };
        return dynamicPagingTableModel;
    }


}
