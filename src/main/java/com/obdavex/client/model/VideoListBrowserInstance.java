/*
 * Captures list pages while the user browses. listSniff installs one network filter, and each
 * non-blank captured response body is run through the list extractor under a lock, with only the
 * newly appended items passed to the callback. clickTestActionAndWait clicks an element and blocks
 * until a page load or a captured response releases its latch. browserInstance must be set before
 * either call, and captured responses can end a click wait only after listSniff has installed the
 * filter.
 */
package com.obdavex.client.model;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.service.DownloadService;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.browser.NetworkFilterParam;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.extractor.videolist.BrowserFilterExtractor;
import com.obdavex.extractor.videolist.VideoListExtractor;
import com.obdavex.extractor.videolist.VideoListExtractorManager;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * 用户浏览列表页时在浏览器上抓取列表：按列表提取器的网络过滤器捕获列表响应，解析出新条目追加到列表，
 * 每批新条目交给回调。
 */
@Slf4j
public class VideoListBrowserInstance {

    /** 点击后等待页面加载或列表响应的最长时间 */
    private static final long CLICK_WAIT_MS = 5000L;

    @Setter
    private BrowserInstance browserInstance;
    @Setter
    private VideoHostEnum videoHostEnum;
    /**
     * Handle of the installed filter, kept so it can be closed later; null when no filter is
     * installed.
     */
    private NetworkFilterParam networkFilterParam;
    /**
     * Serializes response handling, so two responses never interleave between reading the old size
     * and slicing out the new items.
     */
    private final Object lock = new Object();
    /** 每收到一个列表响应就通知一次，clickTestActionAndWait 用它等结果 */
    private volatile CountDownLatch responseLatch;

    /**
     * 安装网络过滤器并打开列表页。列表的浏览器提取器由链接决定，没有时抛 IllegalArgumentException。
     */
    public void listSniff(VideoList videoList, Consumer<List<VideoListItem>> callback) {
        // Removing any earlier filter first makes a second listSniff call replace the capture,
        // instead of leaving two filters that both append to lists.
        closeNetworkFilterOnly();
        String url = videoList.getUrl();
        VideoListExtractor extractor = VideoListExtractorManager.getMatchExtractor(url).getBrowserExtractor();
        if (!(extractor instanceof BrowserFilterExtractor browserFilterExtractor)) {
            throw new IllegalArgumentException("no browser list extractor for " + url);
        }
        NetworkFilterRequest request = browserFilterExtractor.getNetworkFilterRequest(url)
                .setUrl(url)
                .setAnyMatch(false);
        networkFilterParam = browserInstance.networkFilter(request, item -> {
            // Blank bodies return before the latch step, so they do not wake a waiting click.
            if (StrUtil.isBlank(item.getData())) {
                return;
            }
            synchronized (lock) {
                try {
                    // Existing items are counted first; for example, 20 existing items plus 10
                    // appended gives the callback a copy of items 20 to 29.
                    int before = videoList.getVideoListItemList().size();
                    videoList.setPage(item.getData());
                    DownloadService.getInstance().extractMoreVideoList(videoList, extractor);
                    List<VideoListItem> all = videoList.getVideoListItemList();
                    if (all.size() > before) {
                        callback.accept(new ArrayList<>(all.subList(before, all.size())));
                    }
                } catch (Exception e) {
                    // Extraction errors are only logged, and the latch below is still counted
                    // down, so the click wait ends early.
                    log.error("浏览器抓取列表失败", e);
                }
            }
            // The field is read once into a local because clickTestActionAndWait clears it in its
            // finally block, which can happen between the null check and the call.
            CountDownLatch latch = responseLatch;
            if (latch != null) {
                latch.countDown();
            }
        });
    }

    /**
     * 重新加载当前页；网络过滤器保持不变，继续抓取。
     */
    public void refresh() {
        browserInstance.getBrowser().navigation().reload();
    }

    /**
     * 只移除网络过滤器，不关闭浏览器。
     */
    public void closeNetworkFilterOnly() {
        if (networkFilterParam != null) {
            browserInstance.closeNetworkFilter(networkFilterParam);
            networkFilterParam = null;
        }
    }

    /**
     * 点击页面上 cssSelector 选中的元素（如“下一页”按钮），等到页面加载完或收到列表响应，最多 5 秒。
     * 找不到元素时立即返回。
     */
    public void clickTestActionAndWait(String cssSelector) throws InterruptedException {
        // A missing frame, missing document or unmatched selector each end in null.
        Element element = browserInstance.getBrowser().mainFrame()
                .flatMap(Frame::document)
                .flatMap(document -> document.findElementByCssSelector(cssSelector))
                .orElse(null);
        if (element == null) {
            return;
        }
        // One latch is shared by the load listener and the network filter callback, so whichever
        // fires first ends the wait; after 5000 ms, await gives up and the method returns
        // normally.
        CountDownLatch latch = new CountDownLatch(1);
        responseLatch = latch;
        Subscription subscription = browserInstance.getBrowser().navigation().on(LoadFinished.class, event -> latch.countDown());
        try {
            element.click();
            latch.await(CLICK_WAIT_MS, TimeUnit.MILLISECONDS);
        } finally {
            // Unsubscribing and clearing the field stop later loads or responses from counting
            // down a latch that nothing waits on.
            subscription.unsubscribe();
            responseLatch = null;
        }
    }
}
