/*
 * Modal form that extracts the first page of a user page or playlist and opens the result in
 * BatchVideoListDialog. startExtract reads the URL, the type and method (by combo index into TYPES
 * and METHODS) and a maximum count. It then works in the background: it finds the matching
 * extractors, picks one with pickExtractor, and either builds an empty list for browser loading or
 * fetches the first page through DownloadService. The result is saved to the extraction history,
 * and showResult closes this dialog and opens the list window; on failure the status label shows
 * the reason and the extract button is enabled again. startHistoryExtract refills the form from a
 * history record and runs the same path.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadService;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.extractor.videolist.BrowserFilterExtractor;
import com.obdavex.extractor.videolist.MatchVideoListExtractor;
import com.obdavex.extractor.videolist.VideoListExtractor;
import com.obdavex.extractor.videolist.VideoListExtractorManager;
import com.obdavex.kedo.App;
import com.obdavex.kedo.history.UserPageExtractHistoryRecord;
import com.obdavex.kedo.history.UserPageExtractHistoryStore;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * 主页/播放列表提取：填链接、类型、提取方式与最多条数，提取第一页后记入提取历史并打开 BatchVideoListDialog。
 * 提取方式与 web 端 WebUserPageExtractService 相同：auto 优先普通提取，browser 用浏览器抓取，normal 普通提取。
 */
@Slf4j
public class UserPageUrlInsertDialog extends JDialog {

    /**
     * The locale is chosen once, at class load, from the language index in App.config.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client",
            LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /** 与类型下拉框的顺序一致 */
    private static final String[] TYPES = {"public", "playback", "&append=shortvideo"};
    /** 与提取方式下拉框的顺序一致 */
    private static final String[] METHODS = {"auto", "browser", "normal"};

    /**
     * The field may hold surrounding text; startExtract keeps only the URL that
     * MyUrlUtil.extractUrl finds in it.
     */
    final JTextField urlField = new JTextField(40);
    /**
     * Entries must stay in the same order as TYPES, since the selected index is used directly as
     * an index into that array.
     */
    final JComboBox<String> typeCombo = new JComboBox<>(new String[]{
            res.getString("userPageTypePublic"), res.getString("userPageTypePlayback"), res.getString("userPageTypeShortVideo")});
    /**
     * Paired by index with METHODS: index 0 is auto, 1 is browser, 2 is normal.
     */
    final JComboBox<String> methodCombo = new JComboBox<>(new String[]{
            res.getString("userPageExtractMethodAuto"), res.getString("userPageExtractMethodBrowser"), res.getString("userPageExtractMethodNormal")});
    /**
     * Zero, or anything that does not parse as a positive number, means no limit; see
     * startExtract.
     */
    final JTextField maxCountField = new JTextField("0", 8);
    /**
     * A single space keeps the status row's height while it is empty.
     */
    final JLabel statusLabel = new JLabel(" ");
    /**
     * Disabled while an extraction runs and enabled again only on failure; on success the dialog
     * is disposed.
     */
    final JButton extractButton = new JButton(res.getString("userPageStartExtract"));
    final JButton historyButton = new JButton(res.getString("userPageExtractHistoryTitle"));

    public UserPageUrlInsertDialog() {
        super(App.mainFrame, res.getString("userPageExtractTitle"));
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.42, 0.32);
        ComponentUtil.setESCKey(this);
        setLayout(new BorderLayout(8, 8));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 4, 6, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;
        addRow(form, c, row++, res.getString("userPageUrl"), urlField);
        addRow(form, c, row++, res.getString("userPageType"), typeCombo);
        addRow(form, c, row++, res.getString("userPageExtractMethod"), methodCombo);
        addRow(form, c, row++, res.getString("userPageMaxCount"), maxCountField);
        // The status row has an empty label so the status text lines up with the fields in column
        // 1.
        addRow(form, c, row, "", statusLabel);
        add(form, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton(res.getString("cancel"));
        buttons.add(extractButton);
        buttons.add(historyButton);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.SOUTH);
        // Pressing Enter anywhere in the form starts extraction.
        getRootPane().setDefaultButton(extractButton);

        extractButton.addActionListener(e -> startExtract());
        historyButton.addActionListener(e -> {
            // This dialog is passed as owner so the history window opens over it.
            UserPageExtractHistoryDialog historyDialog = new UserPageExtractHistoryDialog(this);
            historyDialog.setVisible(true);
        });
        cancelButton.addActionListener(e -> dispose());
    }

    /**
     * Label at weight 0 in column 0, field taking the extra width in column 1; the shared
     * constraints keep the values set here for the next row.
     */
    private static void addRow(JPanel panel, GridBagConstraints c, int row, String label, JComponent field) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(field, c);
    }

    /**
     * 从历史记录再提取一次：填入记录的链接与类型后开始
     */
    public void startHistoryExtract(UserPageExtractHistoryRecord record) {
        urlField.setText(record.getUrl());
        // A record type not found in TYPES gives -1, and the combo keeps its current selection;
        // the method and max count are always taken from the form as they stand.
        int type = ArrayUtil.indexOf(TYPES, record.getType());
        if (type >= 0) {
            typeCombo.setSelectedIndex(type);
        }
        startExtract();
    }

    private void startExtract() {
        // Returns blank when the text holds no URL, which stops here with a hint and no background
        // work.
        String url = MyUrlUtil.extractUrl(urlField.getText());
        if (StrUtil.isBlank(url)) {
            statusLabel.setText(res.getString("userPageUrlRequired"));
            return;
        }
        // The form is read on the event thread before the task starts, so later edits do not
        // affect a running extraction.
        String type = TYPES[typeCombo.getSelectedIndex()];
        String method = METHODS[methodCombo.getSelectedIndex()];
        int maxCount = NumberUtil.parseInt(maxCountField.getText().trim(), 0);
        // Example: "50" gives 50; "0", "-3", "" and "abc" all end as 0 or less and become
        // Integer.MAX_VALUE, meaning no limit.
        int finalMaxCount = maxCount > 0 ? maxCount : Integer.MAX_VALUE;
        // Disabled before the task starts so a second click or Enter cannot start a parallel
        // extraction.
        extractButton.setEnabled(false);
        statusLabel.setText(res.getString("userPageExtracting"));
        BackGroundUtil.doBackground(() -> {
            try {
                MatchVideoListExtractor match = VideoListExtractorManager.getMatchExtractor(url);
                // Having neither extractor means the URL matches no supported site; the
                // exception's message becomes the status text through the catch below.
                if (match.getBrowserExtractor() == null && match.getNormalExtractor() == null) {
                    throw new UnsupportedOperationException(res.getString("userPageUrlNotSupported"));
                }
                // pickExtractor may also throw, when browser is chosen and the site has no browser
                // extractor.
                VideoListExtractor extractor = pickExtractor(match, method);
                VideoList videoList;
                // The browser path fetches nothing here: the list starts empty with cursor "0" and
                // hasMore set, and its items are loaded later from the list window.
                if (extractor instanceof BrowserFilterExtractor) {
                    // 浏览器抓取：先建空列表，由列表窗口打开浏览器
                    videoList = new VideoList().setUrl(url)
                            .setVideoHostEnum(extractor.getVideoHostEnum())
                            .setId(extractor.extractId(url))
                            .setMaxCount(finalMaxCount)
                            .setHasMore(true)
                            .setStartCursor("0")
                            .setUseBrowser(true)
                            .setVideoListItemList(new ArrayList<>());
                } else {
                    // The type string from TYPES and the count limit go into the parse parameters,
                    // with silent set on this request.
                    UrlParseParam param = new UrlParseParam().setUrl(url).setMaxCount(finalMaxCount).setType(type).setSilent(true);
                    videoList = DownloadService.getInstance().extractVideoList(param, extractor);
                    // A null list is turned into an exception so the same catch block reports it.
                    if (videoList == null) {
                        throw new IllegalStateException(res.getString("userPageNoData"));
                    }
                }
                // Saved with the type so a history record can later refill the type combo; this
                // runs on the background thread, before the switch to the list window.
                UserPageExtractHistoryStore.getInstance().saveOrUpdate(videoList, type);
                SwingUtilities.invokeLater(() -> showResult(videoList, extractor));
            } catch (Exception e) {
                log.warn("user page extract fail: {}", url, e);
                // The template gets the exception message, or the exception's class name when the
                // message is blank.
                String message = res.getString("userPageExtractFail").formatted(StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText(message);
                    extractButton.setEnabled(true);
                });
            }
        });
    }

    private void showResult(VideoList videoList, VideoListExtractor extractor) {
        // This modal dialog is disposed first so the list window is not opened underneath it.
        dispose();
        BatchVideoListDialog dialog = new BatchVideoListDialog(videoList, extractor);
        dialog.setVisible(true);
        // For browser extraction, the empty list built in startExtract is filled by calling
        // loadMore right after the window is shown.
        if (extractor instanceof BrowserFilterExtractor) {
            dialog.loadMore();
        }
    }

    /**
     * 与 web 端相同：browser 只用浏览器提取器，其余优先普通提取器
     */
    private static VideoListExtractor pickExtractor(MatchVideoListExtractor match, String method) {
        // Example: with method "normal" and only a browser extractor, the fallback below still
        // returns the browser one; only "browser" refuses to fall back.
        if ("browser".equals(method)) {
            if (match.getBrowserExtractor() == null) {
                throw new UnsupportedOperationException(res.getString("userPageBrowserNotSupported"));
            }
            return match.getBrowserExtractor();
        }
        // Both auto and normal reach here: the normal extractor wins when present, otherwise the
        // browser one; startExtract has already checked that at least one is non-null.
        return match.getNormalExtractor() != null ? match.getNormalExtractor() : match.getBrowserExtractor();
    }
}
