// Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.Browser (embedded Chromium SDK, not available here).
// Loading, cookies, DOM, page scripts and request capture are handed to HtmlUnit (org.htmlunit:htmlunit);
// there is no layout engine, so input events that need page coordinates have no effect.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.profile.Profile;
import com.teamdev.jxbrowser.ui.Bitmap;
import com.teamdev.jxbrowser.ui.event.InputEvent;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import lombok.extern.slf4j.Slf4j;
import org.htmlunit.BrowserVersion;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebClientOptions;
import org.htmlunit.html.HtmlPage;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 一个浏览器：一个 HtmlUnit WebClient（自己的 Cookie、窗口和脚本引擎）
 */
@Slf4j
public final class Browser {

    /** 视图尚未显示时截图用的尺寸 */
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 800;

    private final WebClient client;
    /** 单线程：异步加载、点击和 LoadFinished 通知依次执行，空闲 30 秒后线程退出 */
    private final ExecutorService worker;
    private final Navigation navigation;
    private final Profile profile;
    private volatile String userAgent;
    private volatile boolean closed;
    private BrowserView offscreenView;

    /**
     * @param userDataDirectory 浏览器数据目录（HtmlUnit 在这里存放较大的响应）
     */
    public Browser(Path userDataDirectory) throws IOException {
        Files.createDirectories(userDataDirectory);
        client = new WebClient(BrowserVersion.CHROME);
        WebClientOptions options = client.getOptions();
        options.setTempFileDirectory(userDataDirectory.toFile());
        options.setThrowExceptionOnScriptError(false);
        options.setThrowExceptionOnFailingStatusCode(false);
        options.setPrintContentOnFailingStatusCode(false);
        options.setFetchPolyfillEnabled(true);
        options.setDownloadImages(true);
        options.setTimeout(30_000);
        client.setJavaScriptTimeout(20_000);
        worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "browser-worker");
            t.setDaemon(true);
            return t;
        });
        profile = new Profile(client);
        navigation = new Navigation(client, worker);
    }

    public Navigation navigation() {
        return navigation;
    }

    public Profile profile() {
        return profile;
    }

    /**
     * 当前顶层窗口的 HTML 文档
     */
    public Optional<Frame> mainFrame() {
        Page page = currentPage();
        return page instanceof HtmlPage html ? Optional.of(new Frame(html, worker)) : Optional.empty();
    }

    public String url() {
        Page page = currentPage();
        return page == null ? "about:blank" : page.getUrl().toString();
    }

    public String userAgent() {
        return userAgent != null ? userAgent : client.getBrowserVersion().getUserAgent();
    }

    /**
     * 之后的请求都带这个 User-Agent（页面脚本里的 navigator.userAgent 不变）
     */
    public void userAgent(String userAgent) {
        this.userAgent = userAgent;
        client.addRequestHeader("User-Agent", userAgent);
    }

    /**
     * 显示中的 BrowserView 的画面；没有显示中的视图时按默认尺寸离屏绘制一个
     */
    public Bitmap bitmap() {
        if (SwingUtilities.isEventDispatchThread()) {
            return paint();
        }
        AtomicReference<Bitmap> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(paint()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("bitmap interrupted", e);
        } catch (Exception e) {
            throw new IllegalStateException("bitmap failed", e);
        }
        return result.get();
    }

    /**
     * 没有页面布局，无法把坐标对应到元素，所以输入事件不起作用
     */
    public void dispatch(InputEvent event) {
        // Every input event is only logged and dropped here, so keys, clicks and scrolls never
        // reach the page, whereas JxBrowser forwards each dispatched event to the Chromium engine.
        log.debug("input event ignored (no layout): {}", event.getClass().getSimpleName());
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        worker.shutdownNow();
        client.close();
    }

    private Page currentPage() {
        if (closed) {
            return null;
        }
        return client.getCurrentWindow().getTopWindow().getEnclosedPage();
    }

    private Bitmap paint() {
        // JxBrowser's bitmap holds the page as the engine rendered it, but here the image is only
        // what the Swing BrowserView paints; with no shown view, one offscreen view sized 1280 by
        // 800 is created once and reused.
        BrowserView view = findShownView();
        int w;
        int h;
        if (view != null) {
            w = view.getWidth();
            h = view.getHeight();
        } else {
            if (offscreenView == null) {
                offscreenView = BrowserView.newInstance(this);
            }
            view = offscreenView;
            w = DEFAULT_WIDTH;
            h = DEFAULT_HEIGHT;
            view.setSize(w, h);
            layout(view);
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            view.paint(g);
        } finally {
            g.dispose();
        }
        return new Bitmap(image);
    }

    private BrowserView findShownView() {
        for (Window window : Window.getWindows()) {
            BrowserView view = findView(window);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private BrowserView findView(Component c) {
        if (c instanceof BrowserView view && view.getBrowser() == this && view.isShowing()
                && view.getWidth() > 0 && view.getHeight() > 0) {
            return view;
        }
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                BrowserView found = findView(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void layout(Component c) {
        if (c instanceof Container container) {
            container.doLayout();
            for (Component child : container.getComponents()) {
                layout(child);
            }
        }
    }
}
