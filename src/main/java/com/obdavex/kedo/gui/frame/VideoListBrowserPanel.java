/*
 * Shows a batch video list's URL in a read-only field above an embedded browser, and passes list
 * entries sniffed from the page to the batch dialog. The constructor only builds the layout and
 * hands start() to a background task. start() picks or creates the browser, adds its view on the
 * event thread, then starts VideoListBrowserInstance sniffing, whose callback adds items and
 * updates the status label. The two instance fields are written by start() and read by close(),
 * which may run before start() has set them.
 */
package com.obdavex.kedo.gui.frame;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.model.VideoListBrowserInstance;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.model.VideoList;
import com.obdavex.kedo.gui.dialog.BatchVideoListDialog;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * 浏览器批量提取：内置浏览器打开批量列表的链接，用户翻页、滚动时 VideoListBrowserInstance 抓到的新条目加进批量列表对话框。
 * 浏览器实例由参数带来（调用方已过浏览器密钥）；没有时和其它浏览器面板一样先取密钥。
 */
@Slf4j
public class VideoListBrowserPanel implements Closeable {

    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final JPanel contentPanel = new JPanel(new BorderLayout());
    private final JLabel statusLabel = new JLabel("滑动或翻页加载全部条目");
    private final BrowserFrameParam browserFrameParam;
    /**
     * Both fields stay null until start() reaches them; close() checks each for null, so closing
     * early just skips what isn't set yet.
     */
    private volatile BrowserInstance browserInstance;
    private volatile VideoListBrowserInstance videoListBrowserInstance;

    public VideoListBrowserPanel(BrowserFrameParam browserFrameParam) {
        this.browserFrameParam = browserFrameParam;
        JTextField urlTextField = new JTextField(browserFrameParam.getBatchVideoListDialog().getVideoList().getUrl());
        urlTextField.setEditable(false);
        JPanel urlPanel = new JPanel(new BorderLayout());
        urlPanel.add(urlTextField, BorderLayout.CENTER);
        urlPanel.add(statusLabel, BorderLayout.EAST);
        mainPanel.add(urlPanel, BorderLayout.NORTH);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        // start() runs in the background, so the constructor returns with only the URL bar and an
        // empty content area.
        BackGroundUtil.doBackground(this::start);
    }

    /**
     * Returns the outer panel holding both the URL bar and the browser area.
     */
    public JPanel getContentPanel() {
        return mainPanel;
    }

    private void start() {
        BatchVideoListDialog batchVideoListDialog = browserFrameParam.getBatchVideoListDialog();
        VideoList videoList = batchVideoListDialog.getVideoList();
        // Makes sure the item list exists, because the sniff callback reads its size after every
        // batch.
        if (videoList.getVideoListItemList() == null) {
            videoList.setVideoListItemList(new ArrayList<>());
        }
        try {
            // The caller's browser instance is used when given; otherwise a new one is built from
            // the key returned by the user service.
            BrowserInstance instance = browserFrameParam.getBrowserInstance();
            if (instance == null) {
                instance = BrowserHelper.getBrowserInstance(UserServiceClient.INSTANCE.huoquliulanqimiyao());
            }
            browserInstance = instance;
            // Copy that is effectively final, as the lambda cannot capture instance, which is
            // reassigned above.
            BrowserInstance shown = instance;
            // Swing components may only be changed on the event thread, so the view is added and
            // the layout refreshed there.
            SwingUtilities.invokeLater(() -> {
                contentPanel.add(BrowserView.newInstance(shown.getBrowser()), BorderLayout.CENTER);
                contentPanel.revalidate();
                contentPanel.repaint();
            });
            VideoListBrowserInstance listInstance = new VideoListBrowserInstance();
            listInstance.setBrowserInstance(instance);
            listInstance.setVideoHostEnum(browserFrameParam.getVideoHostEnum());
            videoListBrowserInstance = listInstance;
            listInstance.listSniff(videoList, items -> {
                batchVideoListDialog.addVideoList(items);
                // The count is read on the sniffing thread after addVideoList returns and captured
                // before posting, so the label shows the list size as it was at that moment.
                int total = videoList.getVideoListItemList().size();
                SwingUtilities.invokeLater(() -> statusLabel.setText("已抓取 %d 条".formatted(total)));
            });
        } catch (Exception e) {
            log.error("浏览器批量提取启动失败", e);
            SwingUtilities.invokeLater(() -> statusLabel.setText("初始化失败：" + e.getMessage()));
        }
    }

    @Override
    public void close() throws IOException {
        // The sniffer's network filter is closed first, then the browser it was using.
        if (videoListBrowserInstance != null) {
            videoListBrowserInstance.closeNetworkFilterOnly();
        }
        if (browserInstance != null) {
            browserInstance.close();
        }
    }
}
