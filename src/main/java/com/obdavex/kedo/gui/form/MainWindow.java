/*
 * Main application panel: a URL field with parse and batch buttons, a tool drop-down, a merge
 * check box, and the download table with its right-click menu. Parsing runs in the background.
 * parseUrl extracts a VideoInfo, or falls back to BrowserExtractQueue when the page has no media.
 * addDownload applies the caller's overrides, chooses a quality, saves a new DownloaderItem, and
 * on the event thread adds its row and submits it to the DownloadTaskConcurrentLimit. Download
 * progress comes back through onDownloadChange, which notifies on finish, starts one automatic
 * re-extraction on failure and refreshes the row; at startup restoreItems reloads saved items, and
 * the extraction browser window is kept and reused between jobs.
 */
package com.obdavex.kedo.gui.form;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.SystemUtil;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.enums.BrowserOprType;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.AutoExtractConfig;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.model.VideoList;
import com.obdavex.extractor.extract.DownloadExtractor;
import com.obdavex.extractor.extract.ExtractorManager;
import com.obdavex.extractor.spider.JsonSpiderContentExtractor;
import com.obdavex.extractor.videolist.BrowserFilterExtractor;
import com.obdavex.extractor.videolist.VideoListExtractorManager;
import com.obdavex.kedo.App;
import com.obdavex.kedo.UiConsts;
import com.obdavex.kedo.browser.BrowserExtractJob;
import com.obdavex.kedo.browser.BrowserExtractQueue;
import com.obdavex.kedo.gui.component.StatusCellRenderer;
import com.obdavex.kedo.gui.dialog.BatchVideoListDialog;
import com.obdavex.kedo.gui.dialog.UserPageUrlInsertDialog;
import com.obdavex.kedo.gui.frame.AutoBrowserFrame;
import com.obdavex.kedo.gui.frame.BrowserFrame;
import com.obdavex.kedo.gui.frame.BrowserFrameParam;
import com.obdavex.kedo.gui.frame.FrameBrowserHelper;
import com.obdavex.kedo.gui.frame.NewSniffBrowserFrame;
import com.obdavex.kedo.gui.frame.SimpleAutoBrowserPanel;
import com.obdavex.kedo.gui.frame.VideoListBrowserFrame;
import com.obdavex.kedo.gui.panel.SpiderResultPanel;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.obdavex.kedo.utils.ComponentUtil;
import com.obdavex.kedo.utils.JTableHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * 主界面：链接输入与解析按钮、批量解析按钮、浏览器工具下拉列表、文件合并勾选，以及下载列表（右键：暂停、取消、
 * 重新下载、重新解析、删除、打开文件）。下载任务经 DownloaderItemService 保存，启动时回到列表。
 */
@Slf4j
public class MainWindow {

    /**
     * The locale is fixed once, at class load, from the language index in App.config.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client",
            LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * Created lazily by getInstance, which is synchronized so only one instance is built.
     */
    private static MainWindow mainWindow;

    private final JPanel contentPane = new JPanel(new BorderLayout(6, 6));
    final JTextField urlTextField = new JTextField(40);
    final JButton parseButton = new JButton(res.getString("parseVideo"));
    final JButton batchButton = new JButton(res.getString("batchParse"));
    final JComboBox<String> toolComboBox = new JComboBox<>();
    final JCheckBox fileMergeCheckBox = new JCheckBox(res.getString("mergeFiles"));
    final JTable downloadTable;
    final JLabel statisticLabel = new JLabel();
    final JPopupMenu rowMenu = new JPopupMenu();
    final JMenuItem pauseMenuItem = new JMenuItem(res.getString("mainPause"));
    final JMenuItem cancelMenuItem = new JMenuItem(res.getString("cancel"));
    final JMenuItem retryMenuItem = new JMenuItem(res.getString("mainRetry"));
    final JMenuItem retryExtractMenuItem = new JMenuItem(res.getString("retryExtract"));
    final JMenuItem deleteMenuItem = new JMenuItem(res.getString("delete"));
    final JMenuItem openFileMenuItem = new JMenuItem(res.getString("mainOpenFile"));

    /**
     * The shared MainWindowTable singleton; DownloadWindowsService refreshes rows through the same
     * instance.
     */
    private final MainWindowTable mainWindowTable = MainWindowTable.getINSTANCE();
    private final DownloadTaskConcurrentLimit downloadTaskConcurrentLimit;
    private final DownloadWindowsService downloadWindowsService;
    /** 已自动重新解析过的任务（按对象） */
    private final Set<DownloaderItem> autoRetried = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Kept between extraction jobs so openOrReuseBrowserForExtract can reuse the window; it is set
     * together with browserFrameInstance, and only after a new frame's init succeeds.
     */
    private BrowserFrame browserFrame;
    private BrowserInstance browserFrameInstance;

    public static synchronized MainWindow getInstance() {
        if (mainWindow == null) {
            mainWindow = new MainWindow();
        }
        return mainWindow;
    }

    private MainWindow() {
        // The setting is an exponent: 0 allows 1 download, 1 allows 2, 2 allows 4.
        downloadTaskConcurrentLimit = new DownloadTaskConcurrentLimit(1 << ConfigUtil.getInstance().getDownloadMaxLimitTask(), this::onDownloadChange);
        downloadWindowsService = new DownloadWindowsService(downloadTaskConcurrentLimit);

        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        urlTextField.putClientProperty("JTextField.placeholderText", res.getString("mainUrlPlaceholder"));
        topPanel.add(urlTextField);
        topPanel.add(parseButton);
        topPanel.add(batchButton);
        topPanel.add(toolComboBox);
        topPanel.add(fileMergeCheckBox);
        contentPane.add(topPanel, BorderLayout.NORTH);

        mainWindowTable.getTableModel().setColumnIdentifiers(new Object[]{res.getString("mainColId"), res.getString("mainColTitle"),
                res.getString("mainColSize"), res.getString("mainColProgress"), res.getString("mainColStatus"),
                res.getString("mainColCreateTime"), res.getString("mainColError"), ""});
        downloadTable = new JTable(mainWindowTable.getTableModel());
        downloadTable.setRowHeight(UiConsts.TABLE_ROW_HEIGHT);
        // 第 SELF_INDEX 列是任务本身，不显示
        downloadTable.removeColumn(downloadTable.getColumnModel().getColumn(DownloaderItem.SELF_INDEX));
        downloadTable.getColumnModel().getColumn(MainWindowTable.COL_STATUS).setCellRenderer(new StatusCellRenderer());
        downloadTable.getColumnModel().getColumn(MainWindowTable.COL_ID).setMaxWidth(60);
        downloadTable.getColumnModel().getColumn(MainWindowTable.COL_TITLE).setPreferredWidth(320);
        JScrollPane scrollPane = new JScrollPane(downloadTable);
        JTableHelper.setupTableTooltip(downloadTable, scrollPane);
        contentPane.add(scrollPane, BorderLayout.CENTER);
        statisticLabel.setBorder(BorderFactory.createEmptyBorder(2, 8, 4, 8));
        contentPane.add(statisticLabel, BorderLayout.SOUTH);
        // Set before restoreItems adds rows; restoreItems also calls updateStatistic itself at the
        // end.
        mainWindowTable.setStatisticListener(this::updateStatistic);

        parseButton.addActionListener(e -> parseAction());
        // Enter in the URL field starts the same parse as the button.
        urlTextField.addActionListener(e -> parseAction());
        batchButton.addActionListener(e -> {
            UserPageUrlInsertDialog dialog = new UserPageUrlInsertDialog();
            dialog.pack();
            dialog.setVisible(true);
        });
        initToolComboBox();
        initRowMenu();
        restoreItems();
    }

    // ============================ 解析 ============================

    private void parseAction() {
        // Blank input shows a message and does nothing else.
        String url = StrUtil.trim(urlTextField.getText());
        if (StrUtil.isBlank(url)) {
            JOptionPane.showMessageDialog(contentPane, res.getString("mainUrlEmpty"));
            return;
        }
        // selectQuality lets addDownload ask the user when there are several entries; the merge
        // flag is read here, on the event thread, before the background task starts.
        UrlParseParam param = new UrlParseParam().setUrl(url).setSelectQuality(true).setMustFileMerge(fileMergeCheckBox.isSelected());
        BackGroundUtil.doBackground(() -> {
            try {
                // Any exception is shown to the user as a parse failure, including the one
                // addDownload throws when no entry is chosen.
                parseUrl(param);
            } catch (Exception e) {
                log.warn("parse fail: {}", url, e);
                String message = res.getString("mainParseFail").formatted(StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(contentPane, message, res.getString("message"), JOptionPane.ERROR_MESSAGE));
            }
        });
    }

    /**
     * 解析一个链接并把结果放进下载列表（在后台线程里调用）。通用提取器在页面 HTML 里找不到媒体时，
     * 交给内置浏览器提取队列并等它结束（浏览器提取到的视频经 afterExtractVideo 进入下载列表）。
     */
    public void parseUrl(UrlParseParam urlParseParam) throws Exception {
        VideoInfo videoInfo;
        try {
            // An IllegalArgumentException from extraction is taken to mean no media was found in
            // the page HTML.
            videoInfo = DownloadService.getInstance().extractVideo(urlParseParam);
        } catch (IllegalArgumentException e) {
            DownloadExtractor extractor = ExtractorManager.getExtractor(StrUtil.trim(urlParseParam.getUrl()));
            // Only sites whose extractor is a BrowserFilterExtractor get the browser fallback; the
            // others see the original exception.
            if (!(extractor instanceof BrowserFilterExtractor)) {
                throw e;
            }
            log.info("no media in page html, browser extract: {}", urlParseParam.getUrl());
            // Blocks this background thread until the browser job ends; the video is added through
            // afterExtractVideo, so nothing is added here.
            BrowserExtractQueue.getInstance().enqueueAndWait(urlParseParam);
            return;
        }
        addDownload(videoInfo, urlParseParam);
    }

    public void putVideoInfoIntoDownload(VideoInfo videoInfo, UrlParseParam urlParseParam) throws Exception {
        addDownload(videoInfo, urlParseParam);
    }

    /**
     * 浏览器提取到视频后调用（浏览器的网络线程里）
     */
    public void afterExtractVideo(VideoInfo videoInfo, UrlParseParam urlParseParam) throws Exception {
        addDownload(videoInfo, urlParseParam);
    }

    private void addDownload(VideoInfo videoInfo, UrlParseParam param) throws Exception {
        // A null param keeps the extractor's values and leads to pickQuality with no prompt.
        if (param != null) {
            // Order matters: the new title is set first, so the index prefix below is added to it.
            if (StrUtil.isNotBlank(param.getNewTitle())) {
                videoInfo.setTitle(param.getNewTitle());
            }
            // The param's author is only a fallback for an empty extracted author.
            if (StrUtil.isBlank(videoInfo.getAuthor())) {
                videoInfo.setAuthor(param.getAuthor());
            }
            if (StrUtil.isNotBlank(param.getDestDir())) {
                videoInfo.getDownloadConfig().setDestDir(param.getDestDir());
            }
            if (StrUtil.isNotBlank(param.getGroupName())) {
                videoInfo.getDownloadConfig().setGroupName(param.getGroupName());
            }
            // Always overwritten, so the param's merge flag wins over any value from extraction.
            videoInfo.getDownloadConfig().setMustFileMerge(param.isMustFileMerge());
            if (param.getIndex() != null) {
                // Example: index 3 and display title "clip" give "3_clip".
                videoInfo.setTitle(param.getIndex() + "_" + videoInfo.getDisplayTitle());
            }
        }
        // The user is asked only in an interactive parse with more than one entry; silent or batch
        // parses, and single-entry results, use pickQuality.
        boolean ask = param != null && param.isSelectQuality() && !param.isSilent() && !param.isBatch()
                && videoInfo.getVideoInfoItemList().size() > 1;
        VideoInfoItem selected = ask ? askQuality(videoInfo) : pickQuality(videoInfo);
        // pickQuality returns null only with no matching entry, no preselected entry and an empty
        // list; askQuality also returns null when its dialog is cancelled.
        if (selected == null) {
            // 没有可下载的条目，或用户取消了清晰度选择
            throw new IllegalArgumentException("没有选择要下载的条目");
        }
        videoInfo.setSelectedVideoInfoItem(selected);
        DownloaderItem item = new DownloaderItem();
        item.setTitle(videoInfo.getDisplayTitle());
        item.setVideoInfo(videoInfo);
        item.setCreateTime(new Date());
        item.setDownloadStatusEnum(DownloadStatusEnum.NONE);
        // Saved before the row appears, so the item is stored even before it is queued.
        DownloaderItemService.getINSTANCE().update(item);
        // From background callers this runs synchronously on the event thread, so when addDownload
        // returns the row exists and the item is queued; submit sets NONE again and may start the
        // download at once.
        runOnEdt(() -> {
            mainWindowTable.addRow(item);
            downloadTaskConcurrentLimit.submit(item);
            mainWindowTable.refreshRow(item);
        });
    }

    /**
     * 按设置里的默认清晰度选：不高于它的最高一档视频；没有这样的视频时用提取器选中的条目
     */
    static VideoInfoItem pickQuality(VideoInfo videoInfo) {
        // Clamps the setting into 0 .. QDEFAULT-1: -1 becomes 0, and a value at or past QDEFAULT
        // becomes QDEFAULT-1.
        int index = Math.min(Math.max(ConfigUtil.getInstance().getDownloadQuality(), 0), VideoQualityEnum.QDEFAULT.ordinal() - 1);
        // This equals index again, since a constant's ordinal is its position in values().
        int preferred = VideoQualityEnum.values()[index].ordinal();
        // Example with preferred 2: entries at ordinals 1, 3 and 4 leave 3 and 4, and 3 is
        // returned; entries with no quality, or at QDEFAULT or later, never qualify. If none
        // qualify, the extractor's selected entry is used, then the first entry, then null.
        return videoInfo.getVideoInfoItemList().stream()
                .filter(i -> i.getVideoQualityEnum() != null && i.getVideoQualityEnum().ordinal() >= preferred
                        && i.getVideoQualityEnum().ordinal() < VideoQualityEnum.QDEFAULT.ordinal())
                .min(Comparator.comparing(i -> i.getVideoQualityEnum().ordinal()))
                .orElse(videoInfo.getSelectedVideoInfoItem() != null ? videoInfo.getSelectedVideoInfoItem()
                        : videoInfo.getVideoInfoItemList().stream().findFirst().orElse(null));
    }

    private VideoInfoItem askQuality(VideoInfo videoInfo) throws Exception {
        List<VideoInfoItem> items = videoInfo.getVideoInfoItemList();
        // Labels fall back to the entry's base URL when the display quality is blank; each label's
        // index matches its entry's index in the list.
        String[] options = items.stream().map(i -> StrUtil.blankToDefault(i.getDisplayQuality(), i.getBaseUrl())).toArray(String[]::new);
        VideoInfoItem preferred = pickQuality(videoInfo);
        AtomicReference<Object> choice = new AtomicReference<>();
        // Called on a background thread: runOnEdt waits until the dialog closes, and the
        // AtomicReference carries the choice back. The default is pickQuality's entry, or the
        // first option when that entry is not in the list (indexOf -1 becomes 0).
        runOnEdt(() -> choice.set(JOptionPane.showInputDialog(contentPane, videoInfo.getDisplayTitle(), res.getString("mainSelectQuality"),
                JOptionPane.QUESTION_MESSAGE, null, options, options[Math.max(0, items.indexOf(preferred))])));
        // A cancelled dialog gives null, which matches no label, so null is returned; with
        // duplicate labels the first matching entry wins.
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(choice.get())) {
                return items.get(i);
            }
        }
        return null;
    }

    private static void runOnEdt(Runnable runnable) throws Exception {
        // invokeAndWait cannot be called from the event thread itself, so work already on it runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            // Waits for the runnable to finish; an exception it throws comes back wrapped, hence
            // the throws clause.
            SwingUtilities.invokeAndWait(runnable);
        }
    }

    // ============================ 下载列表 ============================

    /**
     * 上次保存的任务回到列表；上次没下完的（程序关闭时还在排队或下载）显示为已暂停，可以继续下载
     */
    private void restoreItems() {
        // Called once from the constructor, before any new download is added.
        for (DownloaderItem item : DownloaderItemService.getINSTANCE().listAll()) {
            DownloadStatusEnum status = item.getDownloadStatusEnum();
            // A null status, or any status ordered before TEMPSTOP, means the item was waiting or
            // running at the last exit; it is shown as paused and saved, not restarted.
            if (status == null || status.ordinal() < DownloadStatusEnum.TEMPSTOP.ordinal()) {
                item.setDownloadStatusEnum(DownloadStatusEnum.TEMPSTOP);
                DownloaderItemService.getINSTANCE().update(item);
            }
            // Restored items are only added to the table and never submitted; the user resumes
            // them with retry.
            mainWindowTable.addRow(item);
        }
        updateStatistic();
    }

    private void onDownloadChange(DownloaderItem item) {
        // Called by the limiter on the download thread for every status or progress change. On
        // FAIL with automatic re-extraction switched on, autoRetried.add is true only the first
        // time for a given object, so each item is re-extracted automatically at most once;
        // retryExtract is posted to the event thread.
        if (item.getDownloadStatusEnum() == DownloadStatusEnum.FINISH) {
            if (ConfigUtil.getInstance().isAudioOpen()) {
                Toolkit.getDefaultToolkit().beep();
            }
            MessageManageHelper.notifyDownloadFinish(item);
        } else if (item.getDownloadStatusEnum() == DownloadStatusEnum.FAIL && ConfigUtil.getInstance().isAutoRetryExtract()
                && autoRetried.add(item)) {
            // 失败自动重新解析：每个任务只自动重试一次，再失败就保持失败
            SwingUtilities.invokeLater(() -> downloadWindowsService.retryExtract(item, App.mainFrame));
        }
        // Every change, progress included, refreshes the row on the event thread.
        SwingUtilities.invokeLater(() -> mainWindowTable.refreshRow(item));
    }

    private void updateStatistic() {
        int downloading = 0;
        // Statuses strictly between NONE and RETRY in enum order are counted together as
        // downloading; NONE itself is reported as waiting.
        for (DownloadStatusEnum status : DownloadStatusEnum.values()) {
            if (status.ordinal() > DownloadStatusEnum.NONE.ordinal() && status.ordinal() < DownloadStatusEnum.RETRY.ordinal()) {
                downloading += mainWindowTable.getStatusCount(status);
            }
        }
        // Template arguments in order: total rows, downloading, waiting (NONE), finished, failed.
        statisticLabel.setText(res.getString("mainStatistic").formatted(mainWindowTable.getTableModel().getRowCount(), downloading,
                mainWindowTable.getStatusCount(DownloadStatusEnum.NONE), mainWindowTable.getStatusCount(DownloadStatusEnum.FINISH),
                mainWindowTable.getStatusCount(DownloadStatusEnum.FAIL)));
    }

    private void initRowMenu() {
        rowMenu.add(pauseMenuItem);
        rowMenu.add(cancelMenuItem);
        rowMenu.add(retryMenuItem);
        rowMenu.add(retryExtractMenuItem);
        rowMenu.add(deleteMenuItem);
        rowMenu.addSeparator();
        rowMenu.add(openFileMenuItem);
        pauseMenuItem.addActionListener(e -> forSelected(downloadWindowsService::tempStopDownload));
        // Only cancel saves the item here; the pause action does not call update.
        cancelMenuItem.addActionListener(e -> forSelected(item -> {
            downloadWindowsService.cancelDownload(item);
            DownloaderItemService.getINSTANCE().update(item);
        }));
        retryMenuItem.addActionListener(e -> forSelected(item -> downloadWindowsService.doRetry(item, App.mainFrame)));
        retryExtractMenuItem.addActionListener(e -> forSelected(item -> downloadWindowsService.retryExtract(item, App.mainFrame)));
        deleteMenuItem.addActionListener(e -> forSelected(item -> {
            // The download is cancelled before the row and the stored record are removed; indexOf
            // is evaluated before deleteRow runs.
            downloadWindowsService.cancelDownload(item);
            mainWindowTable.deleteRow(mainWindowTable.indexOf(item));
            DownloaderItemService.getINSTANCE().delete(item);
        }));
        openFileMenuItem.addActionListener(e -> forSelected(this::openFile));
        // Both pressed and released are checked because platforms differ in which of them is the
        // popup trigger.
        downloadTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showRowMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showRowMenu(e);
            }
        });
    }

    private void showRowMenu(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        int row = downloadTable.rowAtPoint(e.getPoint());
        // Right-clicking an unselected row selects just that row; right-clicking inside a
        // multi-row selection keeps the selection.
        if (row >= 0 && !downloadTable.isRowSelected(row)) {
            downloadTable.setRowSelectionInterval(row, row);
        }
        // A click below the last row with nothing selected shows no menu.
        if (downloadTable.getSelectedRowCount() > 0) {
            rowMenu.show(downloadTable, e.getX(), e.getY());
        }
    }

    private void forSelected(Consumer<DownloaderItem> action) {
        // Items are collected before any action runs, because delete removes rows and would shift
        // the indexes of the rest of the selection.
        List<DownloaderItem> items = new ArrayList<>();
        for (int row : downloadTable.getSelectedRows()) {
            // View rows are converted to model rows so a sorted or filtered view still maps to the
            // right item.
            items.add(mainWindowTable.getItem(downloadTable.convertRowIndexToModel(row)));
        }
        items.forEach(action);
    }

    private void openFile(DownloaderItem item) {
        File file = item.getFile();
        try {
            // A null file becomes an exception with the given message, which lands in the same
            // error box.
            SystemUtil.openWindowsFile(Objects.requireNonNull(file, "文件不存在"));
        } catch (Exception e) {
            log.warn("open file fail: {}", file, e);
            JOptionPane.showMessageDialog(contentPane, res.getString("openFileFailHelpMessage") + e.getMessage(),
                    res.getString("message"), JOptionPane.ERROR_MESSAGE);
        }
    }

    // ============================ 浏览器工具（下拉列表） ============================

    private void initToolComboBox() {
        // actions runs parallel to the combo items; index 0 is the placeholder entry, with no
        // action.
        List<Runnable> actions = new ArrayList<>();
        toolComboBox.addItem(res.getString("dropdownList"));
        actions.add(null);
        addTool(actions, res.getString("sniffer"), FrameBrowserHelper::openSniffer);
        addTool(actions, res.getString("mainSniffTool"), () -> openWithBrowserKey(key -> new NewSniffBrowserFrame()));
        addTool(actions, res.getString("extractWebResources"), FrameBrowserHelper::openExtractResource);
        addTool(actions, res.getString("browserLinkExtract"), FrameBrowserHelper::openLinkExtract);
        addTool(actions, res.getString("downloadEntireSite"), FrameBrowserHelper::openDownloadSite);
        addTool(actions, res.getString("mainSiteDownloader"), FrameBrowserHelper::openDownloadSiteFrame);
        addTool(actions, res.getString("mainAutoBrowser"), () -> openWithBrowserKey(key -> {
            AutoBrowserFrame frame = new AutoBrowserFrame();
            new SpiderResultPanel(frame.getAutoBrowserPanel());
        }));
        addTool(actions, res.getString("mainSimpleAutoBrowser"), () -> openWithBrowserKey(key -> openSimpleAutoBrowser()));
        addTool(actions, res.getString("batchVideoListBrowser"), this::openVideoListBrowser);
        toolComboBox.addActionListener(e -> {
            int index = toolComboBox.getSelectedIndex();
            if (index > 0) {
                // Reset to the placeholder before running, so the same tool can be picked again;
                // the ActionEvent fired by this reset has index 0 and is ignored.
                toolComboBox.setSelectedIndex(0);
                actions.get(index).run();
            }
        });
    }

    /**
     * Adds one combo item and its action at the same index.
     */
    private void addTool(List<Runnable> actions, String name, Runnable action) {
        toolComboBox.addItem(name);
        actions.add(action);
    }

    /**
     * 和 FrameBrowserHelper 一样先在后台取浏览器密钥，取到后才在界面线程里打开窗口；取不到时提示原因
     */
    private void openWithBrowserKey(Consumer<String> open) {
        // The key fetch runs in the background; the window is created on the event thread only
        // after the key arrives.
        BackGroundUtil.doBackground(() -> {
            String key;
            try {
                key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception e) {
                log.error("can not get k", e);
                String message = res.getString("batchVideoOpenBrowserFail").formatted(StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(contentPane, message, res.getString("message"), JOptionPane.ERROR_MESSAGE));
                return;
            }
            SwingUtilities.invokeLater(() -> open.accept(key));
        });
    }

    /**
     * 按自动化测试工具导出的配置（和它的“导入抓取信息”一样从剪贴板读 JSON）自动抓取链接框里的页面，结果进抓取结果窗口
     */
    private void openSimpleAutoBrowser() {
        // Clipboard text is parsed as an AutoExtractConfig; the start URL always comes from the
        // URL field and replaces any in the clipboard JSON.
        AutoExtractConfig config = JSONUtil.toBean(ClipboardUtil.getStr(), AutoExtractConfig.class);
        config.setStartUrl(StrUtil.trim(urlTextField.getText()));
        SimpleAutoBrowserPanel panel = new SimpleAutoBrowserPanel();
        new SpiderResultPanel(panel, config);
        panel.setNetworkFilterParam(config, new JsonSpiderContentExtractor());
        JFrame frame = new JFrame(res.getString("mainSimpleAutoBrowser"));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(panel.getContentPanel());
        // Disposing the frame closes the panel through IoUtil.close, which does not pass on close
        // errors.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                IoUtil.close(panel);
            }
        });
        ComponentUtil.setPreferSizeAndLocateToCenter(frame, 0.8, 0.8);
        frame.setVisible(true);
    }

    /**
     * 浏览器批量提取：输入列表页链接，打开批量列表，内置浏览器里翻页、滚动抓到的条目加进列表
     */
    private void openVideoListBrowser() {
        // A cancelled input dialog gives null, which trim keeps as null and isBlank rejects.
        String url = StrUtil.trim(JOptionPane.showInputDialog(contentPane, res.getString("userPageUrl"), res.getString("batchVideoListBrowser"), JOptionPane.QUESTION_MESSAGE));
        if (StrUtil.isBlank(url)) {
            return;
        }
        // Only URLs that some list extractor accepts go further; the check runs before the browser
        // key is fetched.
        if (VideoListExtractorManager.getExtractor(url) == null) {
            JOptionPane.showMessageDialog(contentPane, res.getString("userPageUrlNotSupported"));
            return;
        }
        openWithBrowserKey(key -> {
            try {
                // Starts an empty GENERIC list at cursor "0" with hasMore set; items are added by
                // the browser frame linked to the dialog.
                VideoList videoList = new VideoList().setUrl(url).setVideoHostEnum(VideoHostEnum.GENERIC).setStartCursor("0").setHasMore(true);
                BatchVideoListDialog dialog = new BatchVideoListDialog(videoList, VideoListExtractorManager.getExtractor(url));
                dialog.pack();
                dialog.setVisible(true);
                new VideoListBrowserFrame(new BrowserFrameParam().setBrowserInstance(BrowserHelper.getBrowserInstance(key))
                        .setBrowserOprType(BrowserOprType.list_sniff).setVideoHostEnum(VideoHostEnum.GENERIC).setBatchVideoListDialog(dialog));
            } catch (Exception e) {
                // Failures here are only logged; no message is shown.
                log.error("browser open fail", e);
            }
        });
    }

    // ============================ 浏览器提取（BrowserExtractQueue） ============================

    /**
     * 打开 video_extract 模式的浏览器窗口，已有未关闭的窗口时复用它（界面线程里调用）。新开窗口要先取浏览器密钥。
     */
    public void openOrReuseBrowserForExtract(BrowserExtractJob job) throws Exception {
        UrlParseParam urlParseParam = job.getUrlParseParam();
        // Sites with no matching extractor still get a browser, tagged as GENERIC.
        DownloadExtractor extractor = ExtractorManager.getExtractor(StrUtil.trim(urlParseParam.getUrl()));
        BrowserFrameParam param = new BrowserFrameParam()
                .setBrowserOprType(BrowserOprType.video_extract)
                .setBrowserExtractJob(job)
                .setUrlParseParam(urlParseParam)
                .setVideoHostEnum(extractor == null ? VideoHostEnum.GENERIC : extractor.getVideoHostEnum());
        // A live window is reused with its stored browser instance, and only the job parameters
        // are replaced.
        if (browserFrame != null && !browserFrame.isClose()) {
            param.setBrowserInstance(browserFrameInstance);
            browserFrame.setBrowserFrameParam(param);
            browserFrame.setVisible(true);
            browserFrame.toFront();
            return;
        }
        // Runs on the calling thread; a failure throws before any field changes, so the previous
        // references stay in place.
        String key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
        BrowserInstance browserInstance = BrowserHelper.getBrowserInstance(key);
        param.setBrowserInstance(browserInstance);
        BrowserFrame frame = new BrowserFrame(param);
        frame.init();
        // The frame and its browser instance are stored only after init returns, which keeps the
        // two fields paired.
        browserFrame = frame;
        browserFrameInstance = browserInstance;
    }

    public void abortBrowserExtract(String reason) {
        // Does nothing if no extraction window was ever opened.
        if (browserFrame != null) {
            browserFrame.abortVideoExtract(reason);
        }
    }

    public BrowserFrame getBrowserFrame() {
        return browserFrame;
    }

    public JPanel getContentPane() {
        return contentPane;
    }

    public DownloadWindowsService getDownloadWindowsService() {
        return downloadWindowsService;
    }

    public DownloadTaskConcurrentLimit getDownloadTaskConcurrentLimit() {
        return downloadTaskConcurrentLimit;
    }
}
