/*
 * Shows crawled records for one host and vid as a paged Swing table model. A count query sets
 * totalRowCount, and loadPageData then fetches one page in the background. convertToTableData
 * turns each entity into a row, and the result replaces data on the event dispatch thread. The
 * navigation methods, setPageSize and refresh all go back through loadPageData. addData and
 * clearData write to the service under a shared lock, then either patch the visible rows or reload
 * the page.
 */
package com.obdavex.kedo.gui.component;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.model.CrawledDataEntity;
import com.obdavex.client.service.CrawledDataService;
import com.obdavex.kedo.utils.BackGroundUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPagingTableModel extends AbstractTableModel {
    private static final Logger log = LoggerFactory.getLogger(DynamicPagingTableModel.class);

    private List<String> columnNames; // 列名列表
    /**
     * Rows of the visible page only, with one Object[] per entity laid out in columnNames order;
     * each successful load replaces the whole list.
     */
    private List<Object[]> data;      // 当前页数据
    /**
     * One-based page number; it changes before the background query for that page finishes.
     */
    private int currentPage = 1;      // 当前页码
    private int pageSize = 1000;      // 每页显示条数
    private volatile long totalRowCount; // 总行数（volatile确保多线程可见性）
    private String host;                // 主机标识（查询用）
    private String vid;                 // 任务ID（查询用）
    /**
     * Held only by addData and clearData, so an insert and a delete for this host and vid do not
     * interleave.
     */
    private final Object lock = new Object(); // 保证线程安全的同步锁

    CrawledDataService crawledDataService = CrawledDataService.getINSTANCE();

    // 构造方法
    public DynamicPagingTableModel(String host, String vid, List<String> columnNames) {
        log.info("初始化DynamicPagingTableModel，host: {}, vid: {}, 列数: {}", host, vid, columnNames != null ? columnNames.size() : 0);
        this.host = host;
        this.vid = vid;
        // A null column list becomes empty, so every row and the column count come out at zero.
        this.columnNames = columnNames != null ? columnNames : new ArrayList<>();
        this.data = new ArrayList<>();
        // Loading starts as soon as the model is built; the table stays empty until the background
        // count and first page arrive.
        init();
    }

    // 初始化数据（异步加载）
    private void init() {
        BackGroundUtil.doBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    log.info("开始初始化表格数据，host: {}, vid: {}", host, vid);
                    // The count must be set before the page load, because the bounds check in
                    // loadPageData uses getTotalPages.
                    totalRowCount = crawledDataService.count(host, vid); // 查询总行数
                    log.info("数据总数: {}", totalRowCount);
                    loadPageData(currentPage);  // 加载当前页数据
                } catch (Exception e) {
                    log.error("初始化表格数据失败，host: {}, vid: {}", host, vid, e);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            data.clear();
                            fireTableDataChanged(); // 清空表格并通知刷新
                        }
                    });
                }
            }
        });
    }

    // 加载指定页码数据
    public void loadPageData(int pageNo) {
        // While totalRowCount is 0, any pageNo of 1 or more passes; with 2500 rows and pageSize
        // 1000, pageNo 4 is rejected and the current rows stay.
        if (pageNo < 1 || (totalRowCount > 0 && pageNo > getTotalPages())) {
            log.warn("加载数据页码越界，pageNo: {}, totalPages: {}", pageNo, getTotalPages());
            return;
        }

        // Set before the query starts so the check inside invokeLater can tell a stale result from
        // the latest request.
        currentPage = pageNo;
        log.info("加载页码: {}, 每页条数: {}", pageNo, pageSize);
        BackGroundUtil.doBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    log.debug("开始查询数据，host: {}, vid: {}, pageNo: {}, pageSize: {}", host, vid, pageNo, pageSize);

                    List<CrawledDataEntity> entities = crawledDataService.selectByVidAndHost(host, vid, pageNo, pageSize);
                    log.info("查询到数据条数: {}", entities != null ? entities.size() : 0);

                    // Conversion runs here, before invokeLater, so JSON parsing stays off the
                    // event dispatch thread.
                    final List<Object[]> newData = convertToTableData(entities);  // 转换为表格数据

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // A load for a page that is no longer current (a later click
                            // moved on) is dropped, so the table shows the current page.
                            if (pageNo != currentPage) {
                                return;
                            }
                            // The list reference is swapped instead of refilled, so readers never
                            // see a half-built page.
                            data = newData;
                            fireTableDataChanged(); // 刷新表格
                        }
                    });
                } catch (Exception e) {
                    log.error("加载页面数据失败，pageNo: {}", pageNo, e);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            data.clear();
                            fireTableDataChanged(); // 清空表格并通知刷新
                        }
                    });
                }
            }
        });
    }

    // 将实体列表转换为表格数据（同步方法）
    private List<Object[]> convertToTableData(List<CrawledDataEntity> entities) {
        // Fixed columns take their values from entity fields and every other column from the
        // entity's dataJson, with "" for absent keys. A row whose JSON fails to parse still gets
        // added, with every cell set to an error label, so row count matches entity count. A null
        // list throws here, and loadPageData's catch turns that into an empty table.
        List<Object[]> result = new ArrayList<>();
        for (CrawledDataEntity entity : entities) {
            try {
                JSONObject dataJson = JSONUtil.parseObj(entity.getDataJson());
                Object[] row = new Object[columnNames.size()];
                for (int i = 0; i < columnNames.size(); i++) {
                    String columnName = columnNames.get(i);
                    // 特殊处理固定字段
                    if (columnName.equals("序号")) {
                        row[i] = entity.getSerialNumber();
                    } else if (columnName.equals("抓取时间")) {
                        row[i] = entity.getCrawlTime();
                    } else if (columnName.equals("选择")) {
                        // The selection column starts checked for every loaded row.
                        row[i] = true; // 默认选中
                    } else {
                        // 从JSON中获取数据
                        if (dataJson.containsKey(columnName)) {
                            row[i] = dataJson.getStr(columnName);
                        } else {
                            row[i] = "";
                        }
                    }
                }
                result.add(row);
            } catch (Exception e) {
                // 处理JSON解析错误，添加错误信息行
                Object[] errorRow = new Object[columnNames.size()];
                for (int i = 0; i < columnNames.size(); i++) {
                    errorRow[i] = "数据解析错误";
                }
                result.add(errorRow);
            }
        }
        return result;
    }

    // 分页功能
    public int getTotalPages() {
        // Rounds up and never returns less than 1: 2500 rows at pageSize 1000 gives ceil(2.5) = 3,
        // and 0 rows gives 1.
        return (totalRowCount == 0 || pageSize == 0) ? 1 : (int) Math.ceil((double) totalRowCount / pageSize);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Non-positive sizes are ignored; a new size sends the view back to page 1 because old page
     * numbers no longer map to the same rows.
     */
    public void setPageSize(int pageSize) {
        if (pageSize > 0) {
            this.pageSize = pageSize;
            currentPage = 1; // 调整页码后回到第一页
            loadPageData(currentPage);
        }
    }

    public long getTotalRowCount() {
        return totalRowCount;
    }

    // 刷新表格（异步方法）
    public void refresh() {
        BackGroundUtil.doBackground(new Runnable() {
            @Override
            public void run() {
                // After a recount the current page may lie past the end; for example, 1500 rows
                // and page 3 gives 2 pages, so loadPageData logs a warning and keeps the old rows.
                totalRowCount = crawledDataService.count(host, vid); // 更新总行数
                loadPageData(currentPage);  // 重新加载当前页数据
            }
        });
    }

    // 导航到首页
    public void firstPage() {
        // Each navigation method loads only when a move is possible, so a click at a boundary
        // starts no query.
        if (currentPage > 1) {
            loadPageData(1);
        }
    }

    // 导航到上一页
    public void previousPage() {
        if (currentPage > 1) {
            loadPageData(currentPage - 1);
        }
    }

    // 导航到下一页
    public void nextPage() {
        if (currentPage < getTotalPages()) {
            loadPageData(currentPage + 1);
        }
    }

    // 导航到末页
    public void lastPage() {
        // Read once so the comparison and the load use the same page count.
        int totalPages = getTotalPages();
        if (currentPage < totalPages) {
            loadPageData(totalPages);
        }
    }

    // TableModel接口必须实现的方法
    @Override
    public int getRowCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public int getColumnCount() {
        return columnNames != null ? columnNames.size() : 0;
    }

    @Override
    public String getColumnName(int column) {
        if (columnNames != null && column >= 0 && column < columnNames.size()) {
            return columnNames.get(column);
        }
        // Outside the list, AbstractTableModel's default letter names (A, B, ...) are used.
        return super.getColumnName(column);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (data != null && rowIndex >= 0 && rowIndex < data.size() &&
                columnIndex >= 0 && columnIndex < getColumnCount()) {
            return data.get(rowIndex)[columnIndex];
        }
        // Out-of-range cells read as null instead of throwing.
        return null;
    }

    // 允许修改单元格
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (data != null && rowIndex >= 0 && rowIndex < data.size() &&
                columnIndex >= 0 && columnIndex < getColumnCount()) {
            // Only the in-memory row changes; nothing goes to the service, and the next load of
            // this page replaces the edit.
            data.get(rowIndex)[columnIndex] = aValue;
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    // 判断是否有上一页
    public boolean hasPreviousPage() {
        return currentPage > 1;
    }

    // 判断是否有下一页
    public boolean hasNextPage() {
        return currentPage < getTotalPages();
    }

    // 添加数据行（添加数据后刷新，异步方法）
    public void addData(JSONObject newRowData) {
        // Null or empty rows are dropped before any background work is queued.
        if (newRowData == null || newRowData.isEmpty()) {
            return;
        }

        BackGroundUtil.doBackground(new Runnable() {
            @Override
            public void run() {
                // The lock orders addData and clearData against each other; the serial number
                // comes from the stored count, which may not have been read into totalRowCount yet.
                synchronized(lock) {
                    try {
                        totalRowCount = crawledDataService.count(host, vid);
                        // 1. 创建新的实体
                        CrawledDataEntity entity = new CrawledDataEntity();
                        entity.setHost(host);
                        entity.setVid(vid);

                        // 生成新的序号
                        String newSerialNumber = String.valueOf(totalRowCount + 1);
                        entity.setSerialNumber(newSerialNumber);
                        entity.setCrawlTime(getCurrentTime());

                        // 构建JSON数据
                        JSONObject jsonData = new JSONObject();
                        for (Map.Entry<String, Object> entry : newRowData.entrySet()) {
                            String key = entry.getKey();
                            // 排除固定字段
                            if (!key.equals("序号") && !key.equals("抓取时间")) {
                                jsonData.put(key, entry.getValue());
                            }
                        }
                        entity.setDataJson(jsonData.toString());

                        // 2. 保存到数据库
                        crawledDataService.insertData(entity);

                        // 3. 更新总行数
                        totalRowCount++;

                        // 4. 检查是否需要添加到当前页
                        int totalPages = getTotalPages();
                        // The row is shown in place only on the last page and only while that page
                        // still has room; a full page 1 is reloaded instead, so it keeps pageSize
                        // rows and its page count and label follow the new total.
                        boolean shouldAddToCurrentPage = currentPage == totalPages && data.size() < pageSize;

                        if (shouldAddToCurrentPage) {
                            // 转换为表格数据并添加到当前页
                            final Object[] row = new Object[columnNames.size()];
                            for (int i = 0; i < columnNames.size(); i++) {
                                String columnName = columnNames.get(i);
                                if (columnName.equals("序号")) {
                                    row[i] = entity.getSerialNumber();
                                } else if (columnName.equals("抓取时间")) {
                                    row[i] = entity.getCrawlTime();
                                } else if (columnName.equals("选择")) {
                                    row[i] = true;
                                } else {
                                    // Unlike convertToTableData, values go in as given rather than
                                    // as strings.
                                    row[i] = newRowData.getOrDefault(columnName, "");
                                }
                            }

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    data.add(row);
                                    // The new row is the last index, so only that row is announced
                                    // to listeners.
                                    fireTableRowsInserted(data.size() - 1, data.size() - 1);
                                }
                            });
                        } else if (currentPage == 1) {
                            // 如果当前在第一页，重新加载以更新数据
                            loadPageData(1);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 获取当前时间字符串
    private String getCurrentTime() {
        // A new formatter on each call means no SimpleDateFormat instance is shared between the
        // background tasks that call this.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    // 清空所有数据（异步方法）
    public void clearData() {
        BackGroundUtil.doBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // 从数据库删除所有数据
                        crawledDataService.delete(host, vid);

                        // 重置状态
                        totalRowCount = 0;
                        currentPage = 1;
                    }

                    // The visible rows are cleared on the event dispatch thread after the reset,
                    // whatever page was showing.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            data.clear();
                            fireTableDataChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
