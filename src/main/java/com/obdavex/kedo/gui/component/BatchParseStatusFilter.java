/*
 * Builds the status choices for a batch parse table and applies a combined text and status filter
 * to its row sorter. The order of items added in fillCombo defines the indexes that apply expects:
 * 0 all, 1 parsed, 2 downloaded, 3 not parsed, 4 not downloaded.
 */
package com.obdavex.kedo.gui.component;

import cn.hutool.core.util.StrUtil;

import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

public class BatchParseStatusFilter {

    public static void fillCombo(JComboBox combo, ResourceBundle res) {
        combo.removeAllItems();
        combo.addItem(res.getString("statusFilterAll"));
        combo.addItem(res.getString("alreadyParsed"));
        combo.addItem(res.getString("alreadyDownloaded"));
        combo.addItem(res.getString("notParsed"));
        combo.addItem(res.getString("notDownloaded"));
    }

    public static void apply(TableRowSorter<?> sorter, String text, int statusIndex, int parseStateCol) {
        if (sorter == null) {
            return;
        }
        java.util.List<RowFilter<Object, Object>> filters = new java.util.ArrayList<>();
        if (StrUtil.isNotBlank(text)) {
            // The text is trimmed and quoted so characters like "." or "(" match literally, and
            // (?i) ignores case. With no column indexes, regexFilter checks every column and keeps
            // a row if any cell partly matches.
            filters.add(RowFilter.regexFilter("(?i)" + java.util.regex.Pattern.quote(text.trim())));
        }
        RowFilter<Object, Object> statusFilter = statusFilter(statusIndex, parseStateCol);
        if (statusFilter != null) {
            filters.add(statusFilter);
        }
        // With no active filter, filtering is cleared. A single filter is set directly rather than
        // wrapped in andFilter.
        if (filters.isEmpty()) {
            sorter.setRowFilter(null);
        } else if (filters.size() == 1) {
            sorter.setRowFilter(filters.get(0));
        } else {
            sorter.setRowFilter(RowFilter.andFilter(filters));
        }
    }

    private static RowFilter<Object, Object> statusFilter(int statusIndex, int parseStateCol) {
        // Index 0 (all) or a negative index means no status filtering.
        if (statusIndex <= 0) {
            return null;
        }
        return new RowFilter<Object, Object>() {
            @Override
            public boolean include(Entry<?, ?> entry) {
                Object value = entry.getValue(parseStateCol);
                // A null cell is treated as empty text, which matches both "not parsed" and "not
                // downloaded".
                String state = value == null ? "" : String.valueOf(value);
                boolean matches;
                switch (statusIndex) {
                    case 1:
                        matches = state.contains("已解析") || state.contains("解析成功");
                        break;
                    case 2:
                        matches = state.contains("已下载");
                        break;
                    case 3:
                        // Excludes rows that are parsed, downloaded or in progress. For example, a
                        // state of 解析失败 contains none of the listed phrases and so counts as not
                        // parsed.
                        matches = StrUtil.isBlank(state)
                                || (!state.contains("已解析") && !state.contains("解析成功")
                                && !state.contains("已下载") && !state.contains("开始解析")
                                && !state.contains("准备解析") && !state.contains("解析中"));
                        break;
                    case 4:
                        matches = !state.contains("已下载");
                        break;
                    default:
                        // Indexes above 4 let every row through.
                        matches = true;
                }
                return matches;
            }
        };
    }
}
