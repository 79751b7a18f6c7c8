// Stand-in for JxBrowser's com.teamdev.jxbrowser.navigation.Navigation (embedded Chromium SDK, not available here).
// Pages are loaded by HtmlUnit's WebClient.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import lombok.extern.slf4j.Slf4j;
import org.htmlunit.Page;
import org.htmlunit.TopLevelWindow;
import org.htmlunit.WebClient;
import org.htmlunit.WebWindowEvent;
import org.htmlunit.WebWindowListener;
import org.htmlunit.html.HtmlPage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * 加载、重新加载与加载结束事件
 */
@Slf4j
public final class Navigation {

    /** 等文档 readyState 变为 complete 的最长时间 */
    private static final long READY_WAIT_MS = 15_000;

    private final WebClient client;
    private final Executor worker;
    private final List<Observer<LoadFinished>> loadFinishedObservers = new CopyOnWriteArrayList<>();

    public Navigation(WebClient client, Executor worker) {
        this.client = client;
        this.worker = worker;
        // 顶层窗口换了页面（loadUrl、点击链接、提交表单、脚本跳转都算），文档就绪后通知观察者
        client.addWebWindowListener(new WebWindowListener() {
            @Override
            public void webWindowOpened(WebWindowEvent event) {
            }

            @Override
            public void webWindowContentChanged(WebWindowEvent event) {
                if (event.getWebWindow() instanceof TopLevelWindow && event.getNewPage() != null) {
                    submit(() -> fireLoadFinished(event.getNewPage()));
                }
            }

            @Override
            public void webWindowClosed(WebWindowEvent event) {
            }
        });
    }

    /**
     * 异步加载，立即返回
     */
    public void loadUrl(String url) {
        submit(() -> {
            try {
                client.getPage(url);
            } catch (Exception e) {
                log.warn("load failed: {}", url, e);
            }
        });
    }

    /**
     * 在调用线程里加载并等页面（及其同步脚本、onload）执行完；和真浏览器一样，返回时这次加载的 LoadFinished 已经发出
     */
    public void loadUrlAndWait(String url) {
        try {
            client.getPage(url);
            if (!"browser-worker".equals(Thread.currentThread().getName())) {
                CountDownLatch notified = new CountDownLatch(1);
                try {
                    worker.execute(notified::countDown);
                } catch (RejectedExecutionException e) {
                    notified.countDown();
                }
                notified.await(READY_WAIT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            throw new IllegalStateException("load failed: " + url + ": " + e.getMessage(), e);
        }
    }

    public void reload() {
        submit(() -> {
            Page page = client.getCurrentWindow().getTopWindow().getEnclosedPage();
            if (page == null) {
                return;
            }
            try {
                if (page instanceof HtmlPage html) {
                    html.refresh();
                } else {
                    client.getPage(page.getUrl());
                }
            } catch (Exception e) {
                log.warn("reload failed: {}", page.getUrl(), e);
            }
        });
    }

    public Subscription on(Class<LoadFinished> eventClass, Observer<LoadFinished> observer) {
        loadFinishedObservers.add(observer);
        return () -> loadFinishedObservers.remove(observer);
    }

    private void submit(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            log.debug("browser closed, task dropped");
        }
    }

    private void fireLoadFinished(Page page) {
        if (page instanceof HtmlPage html) {
            long end = System.currentTimeMillis() + READY_WAIT_MS;
            // Once the 15 s limit passes, the loop ends and LoadFinished still fires even if
            // readyState never became complete, unlike JxBrowser, which fires it only when loading
            // has finished.
            while (!"complete".equals(html.getReadyState()) && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // 已被后来的页面替换的加载不算结束
        if (page.getEnclosingWindow().getEnclosedPage() != page) {
            return;
        }
        LoadFinished event = new LoadFinished();
        for (Observer<LoadFinished> observer : loadFinishedObservers) {
            try {
                observer.on(event);
            } catch (Exception e) {
                log.warn("LoadFinished observer failed", e);
            }
        }
    }
}
