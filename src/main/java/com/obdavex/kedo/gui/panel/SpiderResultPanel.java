/*
 * Collects scraped JSON rows into a paged table. addData widens the header list with any unseen
 * keys, rebuilds the model through SpiderResultTable when that happens, and stores the row. On the
 * first row it opens a SpiderResultFrame that holds this panel. headers and frameShown are only
 * touched inside the synchronized addData, while model display and the page label run on the event
 * thread. The paging buttons fetch the model at click time, so they keep working after a header
 * change swaps it.
 */
package com.obdavex.kedo.gui.panel;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONObject;

import com.obdavex.common.model.AutoExtractConfig;
import com.obdavex.kedo.gui.component.DynamicPagingTableModel;
import com.obdavex.kedo.gui.dialog.SpiderResultFrame;
import com.obdavex.kedo.gui.frame.AutoBrowserPanel;
import com.obdavex.kedo.gui.frame.SimpleAutoBrowserPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * 爬取结果：每行经 SpiderResultTable 的 DynamicPagingTableModel 存入 CrawledDataService（按 host 和本次抓取的 vid 归组），
 * 分页显示。表头是抓到的字段名，出现新字段时表头随之更新；第一行到来时在 SpiderResultFrame 中显示。
 * addData 由抓取线程调用。
 */
public class SpiderResultPanel {

    private final JPanel contentPane = new JPanel(new BorderLayout());
    private final JTable table = new JTable();
    private final JLabel pageLabel = new JLabel();
    /**
     * Union of keys seen so far, in first-seen order; it only ever grows.
     */
    private final List<String> headers = new ArrayList<>();
    private final SpiderResultTable spiderResultTable;
    private final String title;
    /**
     * Makes sure each panel creates its SpiderResultFrame once.
     */
    private boolean frameShown;

    public SpiderResultPanel(String title, String host) {
        this.title = title;
        // Starts with no headers, so the first model has no columns until addData sees keys.
        this.spiderResultTable = new SpiderResultTable(new ArrayList<>(), host, IdUtil.fastSimpleUUID());
        JPanel pagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pagePanel.add(pageButton("首页", DynamicPagingTableModel::firstPage));
        pagePanel.add(pageButton("上一页", DynamicPagingTableModel::previousPage));
        pagePanel.add(pageButton("下一页", DynamicPagingTableModel::nextPage));
        pagePanel.add(pageButton("末页", DynamicPagingTableModel::lastPage));
        pagePanel.add(pageLabel);
        pagePanel.add(pageButton("刷新", DynamicPagingTableModel::refresh));
        pagePanel.add(pageButton("清空", DynamicPagingTableModel::clearData));
        contentPane.add(new JScrollPane(table), BorderLayout.CENTER);
        contentPane.add(pagePanel, BorderLayout.SOUTH);
        // This first display runs on the constructing thread; later model swaps go through
        // invokeLater.
        showModel();
    }

    /**
     * 自动化测试工具（AutoBrowserFrame）的抓取结果
     */
    public SpiderResultPanel(AutoBrowserPanel autoBrowserPanel) {
        this("抓取结果", "auto_browser");
        autoBrowserPanel.setSpiderResultPanel(this);
    }

    /**
     * 按配置抓取：配置和结果交给面板，面板的浏览器建好后打开起始页并 autoStart()
     */
    public SpiderResultPanel(SimpleAutoBrowserPanel simpleAutoBrowserPanel, AutoExtractConfig autoExtractConfig) {
        this("抓取结果", StrUtil.blankToDefault(URLUtil.url(autoExtractConfig.getStartUrl()).getHost(), "auto_browser"));
        simpleAutoBrowserPanel.setSpiderResultPanel(this);
        simpleAutoBrowserPanel.setAutoExtractConfig(autoExtractConfig);
    }

    public synchronized void addData(JSONObject data) {
        // Null or empty rows are dropped, so they neither add headers nor open the frame.
        if (data == null || data.isEmpty()) {
            return;
        }
        // Example: headers [title, url] and data {url, size} give newKeys [size], so headers
        // become [title, url, size].
        List<String> newKeys = data.keySet().stream().filter(key -> !headers.contains(key)).toList();
        if (!newKeys.isEmpty()) {
            // 表头变了：新建表格模型，已存的行按新表头重新读出
            headers.addAll(newKeys);
            // Passes a snapshot copy rather than the live headers list.
            spiderResultTable.updateHeaders(new ArrayList<>(headers));
            // showModel asks for getTableModel() when it runs on the event thread, so it shows
            // whichever model is current at that point.
            SwingUtilities.invokeLater(this::showModel);
        }
        // The row is stored after any header update, so every one of its keys is already a column.
        spiderResultTable.addData(List.of(data));
        if (!frameShown) {
            frameShown = true;
            SwingUtilities.invokeLater(() -> new SpiderResultFrame(this, title).setVisible(true));
        }
    }

    public JPanel getContentPane() {
        return contentPane;
    }

    private void showModel() {
        DynamicPagingTableModel model = spiderResultTable.getTableModel();
        table.setModel(model);
        // Each new model gets its own listener, so the label follows page and row-count changes of
        // the model on display.
        model.addTableModelListener(e -> updatePageLabel(model));
        updatePageLabel(model);
    }

    private void updatePageLabel(DynamicPagingTableModel model) {
        // For example, page 2 of 5 with 230 rows reads 第 2/5 页，共 230 行.
        pageLabel.setText("第 %d/%d 页，共 %d 行".formatted(model.getCurrentPage(), model.getTotalPages(), model.getTotalRowCount()));
    }

    private JButton pageButton(String text, Consumer<DynamicPagingTableModel> action) {
        JButton button = new JButton(text);
        // The model is looked up on each click, not when the button is built, so actions reach the
        // model that replaced an older one.
        button.addActionListener(e -> action.accept(spiderResultTable.getTableModel()));
        return button;
    }
}
