/*
 * Shows the items of one VideoList in a table and lets the user load further pages, download rows,
 * or open the built-in browser to collect more. The VideoList is shared: the load loop appends to
 * its item list, and addVideoList then shows the new items while dropping repeated play URLs.
 * rowItems keeps the shown items in model-row order. Downloads pass each row's play URL, with
 * group, author, index and title, to the main window's parser on the batch executor, and progress
 * is written into the state column by row index.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadService;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.enums.BrowserOprType;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.common.utils.DurationUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.extractor.videolist.BrowserFilterExtractor;
import com.obdavex.extractor.videolist.VideoListExtractor;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.gui.frame.BrowserFrame;
import com.obdavex.kedo.gui.frame.BrowserFrameParam;
import com.obdavex.kedo.gui.frame.VideoListBrowserFrame;
import com.obdavex.kedo.history.UserPageExtractHistoryStore;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import lombok.extern.slf4j.Slf4j;

/**
 * 主页/播放列表的提取结果（非模态）：加载更多、选择并下载（交给主界面解析），
 * 或用内置浏览器抓取（BrowserFrame 的 list_sniff，或 VideoListBrowserFrame），抓到的条目经 addVideoList 加进来。
 * 解析状态的文字与批量链接列表相同。
 */
@Slf4j
public class BatchVideoListDialog extends JDialog {

    private static final ResourceBundle res = ResourceBundle.getBundle("client",
            LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * The seventh column, after index, title, author, time, duration and URL.
     */
    static final int COL_STATE = 6;

    /**
     * Shared with the background load loop, which appends pages to its item list and reads its
     * paging state.
     */
    private final VideoList videoList;
    /**
     * May be null; needBrowser then sends every load to the browser.
     */
    private final VideoListExtractor extractor;
    /** 与表格行一一对应，只在 EDT 上改动 */
    private final List<VideoListItem> rowItems = new ArrayList<>();
    /**
     * Play URLs already shown; items with a blank play URL are never deduplicated.
     */
    private final Set<String> playUrls = new HashSet<>();
    /**
     * Set and cleared around the background load loop; loadMore reads it on the event thread to
     * turn a second click into a stop request.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Volatile because it is set on the event thread by the button or window close and read by the
     * loop's worker thread.
     */
    private volatile boolean stop;

    final DefaultTableModel tableModel;
    final JTable table;
    final JLabel infoLabel = new JLabel();
    final JButton loadMoreButton = new JButton(res.getString("batchVideoLoadMore"));
    final JButton downloadSelectedButton = new JButton(res.getString("batchVideoDownloadSelected"));
    final JButton downloadAllButton = new JButton(res.getString("batchVideoDownloadAll"));
    final JButton browserExtractButton = new JButton(res.getString("batchVideoBrowserExtract"));
    final JButton listBrowserButton = new JButton(res.getString("batchVideoListBrowser"));

    /**
     * @param videoList 已提取的第一页（浏览器提取时可以还没有条目）
     * @param extractor 加载更多用的列表提取器
     */
    public BatchVideoListDialog(VideoList videoList, VideoListExtractor extractor) {
        // The title falls back to the list URL when the list title is blank.
        super(App.mainFrame, res.getString("batchVideoListTitle") + " - "
                + StrUtil.blankToDefault(videoList.getTitle(), videoList.getUrl()));
        this.videoList = videoList;
        this.extractor = extractor;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.65, 0.65);
        setLayout(new BorderLayout(8, 8));

        tableModel = new DefaultTableModel(new String[]{
                res.getString("batchColIndex"), res.getString("batchColTitle"), res.getString("batchColAuthor"),
                res.getString("batchColCreateTime"), res.getString("batchColDuration"), res.getString("batchColUrl"),
                res.getString("batchColState")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(1).setPreferredWidth(300);
        add(infoLabel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(loadMoreButton);
        buttons.add(browserExtractButton);
        buttons.add(listBrowserButton);
        buttons.add(downloadSelectedButton);
        buttons.add(downloadAllButton);
        add(buttons, BorderLayout.SOUTH);

        loadMoreButton.addActionListener(e -> loadMore());
        browserExtractButton.addActionListener(e -> openBrowser(false));
        listBrowserButton.addActionListener(e -> openBrowser(true));
        downloadSelectedButton.addActionListener(e -> download(false));
        downloadAllButton.addActionListener(e -> download(true));
        // Closing the window stops a running load loop at its next check; tasks already submitted
        // by download keep running.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                stop = true;
            }
        });
        // Shows the items already in the list; the copy keeps the table independent of later
        // changes to the list.
        addRows(new ArrayList<>(videoList.getVideoListItemList()));
    }

    public VideoList getVideoList() {
        return videoList;
    }

    /**
     * 显示新抓到的条目（它们已在 getVideoList() 的列表里），可在任意线程调用；同一播放链接只显示一次
     */
    public void addVideoList(List<VideoListItem> items) {
        // 调用方给的常是列表的 subList，先在本线程复制
        List<VideoListItem> copy = new ArrayList<>(items);
        // Runs on the caller's thread before the rows are shown, and passes the whole list rather
        // than only the new items.
        UserPageExtractHistoryStore.getInstance().updateIfPresent(videoList);
        if (SwingUtilities.isEventDispatchThread()) {
            addRows(copy);
        } else {
            SwingUtilities.invokeLater(() -> addRows(copy));
        }
    }

    private void addRows(List<VideoListItem> items) {
        for (VideoListItem item : items) {
            // Null items are skipped, and an item is dropped when its play URL is non-blank and
            // already in playUrls.
            if (item == null || (StrUtil.isNotBlank(item.getPlayUrl()) && !playUrls.add(item.getPlayUrl()))) {
                continue;
            }
            rowItems.add(item);
            String time = item.getCreateTime() != null ? DateUtil.formatDateTime(item.getCreateTime())
                    : StrUtil.nullToEmpty(item.getCreateTimeStr());
            // The index column falls back to the size of rowItems. That size is already 1-based
            // here because the item was added just before. The time column prefers the parsed date
            // over the raw text.
            tableModel.addRow(new Object[]{
                    item.getIndex() == null ? rowItems.size() : item.getIndex(),
                    item.getTitle(), item.getAuthor(), time,
                    item.getDuration() == null ? "" : DurationUtil.formatSeconds(item.getDuration()),
                    item.getPlayUrl(), ""});
        }
        // The count is of shown rows, which can be fewer than the list's items after
        // deduplication.
        infoLabel.setText(res.getString("batchVideoItemCount").formatted(rowItems.size()));
    }

    private boolean needBrowser() {
        // The browser is used when the list is flagged for it, when there is no extractor, or when
        // the extractor also implements BrowserFilterExtractor.
        return videoList.isUseBrowser() || extractor == null || extractor instanceof BrowserFilterExtractor;
    }

    /**
     * 按游标连续取下一页，直到没有下一页、达到最多条数或点了停止；加载中再点一次即停止。
     * 需要浏览器的列表改为打开浏览器抓取。
     */
    void loadMore() {
        // A click while loading only requests a stop, and the loop ends after its current page.
        if (loading.get()) {
            stop = true;
            return;
        }
        if (needBrowser()) {
            openBrowser(false);
            return;
        }
        // A null hasMore counts as no more pages.
        if (!Boolean.TRUE.equals(videoList.getHasMore())) {
            infoLabel.setText(res.getString("batchVideoItemCount").formatted(rowItems.size()) + " " + res.getString("batchVideoNoMore"));
            return;
        }
        loading.set(true);
        stop = false;
        loadMoreButton.setText(res.getString("batchVideoStopLoad"));
        // A max count of zero or less means no limit.
        int maxCount = videoList.getMaxCount() > 0 ? videoList.getMaxCount() : Integer.MAX_VALUE;
        GlobalExecutor.getBatchExecutor().submit(() -> {
            String message = "";
            try {
                int sameCountTime = 0;
                List<VideoListItem> list = videoList.getVideoListItemList();
                // The loop stops when no more pages are reported, a stop was requested, or the
                // list reached maxCount items.
                while (Boolean.TRUE.equals(videoList.getHasMore()) && !stop && list.size() < maxCount) {
                    int before = list.size();
                    // Appends the next page to the list's items, so the items from index before
                    // onward are the new ones.
                    DownloadService.getInstance().extractMoreVideoList(videoList, extractor);
                    list = videoList.getVideoListItemList();
                    // addVideoList copies the subList at once, so later appends cannot break it.
                    addVideoList(list.subList(before, list.size()));
                    // 连续几次没有新条目就停
                    sameCountTime = list.size() == before ? sameCountTime + 1 : 0;
                    if (sameCountTime > 4) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Items fetched before the failure stay shown, and the message is appended to the
                // info label.
                log.warn("load more fail: {}", videoList.getUrl(), e);
                message = " " + res.getString("batchVideoLoadMoreFail").formatted(StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
            } finally {
                // Cleared in finally so loading can start again after a failure. The button text
                // and the label are then restored on the event thread.
                loading.set(false);
                String finalMessage = message;
                SwingUtilities.invokeLater(() -> {
                    loadMoreButton.setText(res.getString("batchVideoLoadMore"));
                    infoLabel.setText(res.getString("batchVideoItemCount").formatted(rowItems.size()) + finalMessage);
                });
            }
        });
    }

    /**
     * 交给主界面解析并下载（静默，结果写在状态列）：以列表标题为分组目录，条目标题为文件名
     * （设置了“批量使用单个解析的标题”时不改名）
     */
    private void download(boolean all) {
        // Model indexes: every row, or the selected view rows converted with
        // convertRowIndexToModel.
        List<Integer> rows = new ArrayList<>();
        if (all) {
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                rows.add(i);
            }
        } else {
            for (int row : table.getSelectedRows()) {
                rows.add(table.convertRowIndexToModel(row));
            }
        }
        // Every submitted item shares one group name: the sanitized list title, or the list id
        // when the title is blank.
        String groupName = FileUtil.sanitizeName(StrUtil.blankToDefault(videoList.getTitle(), videoList.getId()), false);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int row : rows) {
            String state = String.valueOf(tableModel.getValueAt(row, COL_STATE));
            // Same rule as the link list: only rows with an empty or failed state are submitted.
            if (!state.isEmpty() && !state.startsWith(BatchUrlListDialog.STATE_FAIL)) {
                continue;
            }
            // Works because rowItems and the model rows are added in the same order, and this
            // dialog never removes rows.
            VideoListItem item = rowItems.get(row);
            if (StrUtil.isBlank(item.getPlayUrl())) {
                // A row without a play URL is marked failed directly and never queued.
                tableModel.setValueAt(BatchUrlListDialog.STATE_FAIL + "无播放链接", row, COL_STATE);
                continue;
            }
            UrlParseParam param = new UrlParseParam().setUrl(item.getPlayUrl())
                    .setBatch(true)
                    .setSilent(true)
                    .setGroupName(groupName)
                    .setAuthor(item.getAuthor())
                    .setIndex(item.getIndex() == null ? row + 1 : item.getIndex())
                    .setSelectQuality(false);
            if (!App.config.isBatchUseSingleExtractTitle()) {
                String title = FileUtil.sanitizeName(StrUtil.blankToDefault(item.getTitle(), "未命名"), false);
                // The sanitized title, or 未命名 when the title is blank, is cut to its first 100
                // characters, so a 130-character title keeps only 100.
                param.setNewTitle(title.length() > 100 ? title.substring(0, 100) : title);
            }
            // Marked waiting before queuing, so a repeated click skips the row.
            tableModel.setValueAt(BatchUrlListDialog.STATE_WAIT, row, COL_STATE);
            futures.add(CompletableFuture.runAsync(() -> {
                setState(row, BatchUrlListDialog.STATE_PARSING);
                try {
                    MainWindow.getInstance().parseUrl(param);
                    setState(row, BatchUrlListDialog.STATE_OK);
                } catch (Exception e) {
                    log.warn("user page item download fail: {}", param.getUrl(), e);
                    setState(row, BatchUrlListDialog.STATE_FAIL + StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
                }
            }, GlobalExecutor.getBatchExecutor()));
        }
        if (!futures.isEmpty()) {
            // 这次提交的条目都解析结束后，按“批量任务解析完成通知”推送
            String content = StrUtil.blankToDefault(videoList.getTitle(), videoList.getUrl()) + " "
                    + res.getString("batchVideoItemCount").formatted(futures.size());
            // The notice content is the list title or URL, followed by the number of items this
            // call submitted.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(() -> MessageManageHelper.notifyBatchExtractFinish(true, content));
        }
    }

    /**
     * Updates by model row index on the event thread.
     */
    private void setState(int row, String state) {
        SwingUtilities.invokeLater(() -> tableModel.setValueAt(state, row, COL_STATE));
    }

    /**
     * 内置浏览器抓取列表：先取浏览器密钥，取不到时提示错误
     */
    private void openBrowser(boolean listBrowser) {
        // Fetches the browser key off the event thread. Any failure, including failing to get the
        // key, is logged and shown as an error dialog on the event thread.
        BackGroundUtil.doBackground(() -> {
            try {
                String key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
                openBrowser(BrowserHelper.getBrowserInstance(key), listBrowser);
            } catch (Exception e) {
                log.error("open list browser fail", e);
                String message = res.getString("batchVideoOpenBrowserFail").formatted(StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, message,
                        res.getString("message"), JOptionPane.ERROR_MESSAGE));
            }
        });
    }

    private void openBrowser(BrowserInstance browserInstance, boolean listBrowser) throws Exception {
        // Both windows receive the browser instance, list_sniff mode, the list's host and this
        // dialog.
        BrowserFrameParam param = new BrowserFrameParam()
                .setBrowserInstance(browserInstance)
                .setBrowserOprType(BrowserOprType.list_sniff)
                .setVideoHostEnum(videoList.getVideoHostEnum())
                .setBatchVideoListDialog(this);
        if (listBrowser) {
            // The list browser frame is created on the event thread, while BrowserFrame is built
            // and initialised on the calling background thread.
            SwingUtilities.invokeLater(() -> new VideoListBrowserFrame(param));
        } else {
            new BrowserFrame(param).init();
        }
    }
}
