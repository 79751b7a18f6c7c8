package com.obdavex.kedo.gui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.ReflectUtil;

import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.enums.BrowserOprType;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.AppStartTest;
import com.obdavex.kedo.browser.BrowserExtractJob;
import com.obdavex.kedo.browser.BrowserExtractQueue;
import com.obdavex.kedo.gui.dialog.LoadingDialog;
import com.obdavex.kedo.gui.frame.BrowserFrame;
import com.obdavex.kedo.gui.frame.BrowserFrameParam;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainWindowBrowserTest {

    /**
     * A page whose HTML has no media goes to the browser queue: it asks for consent, then stops at the browser
     * licence check, whose refusal is shown; no browser window opens and no row is added.
     */
    @Test
    void parseNeedingBrowserAsksConsentAndStopsAtLicenceCheck() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>player loads by script</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        AppStartTest.startApp();
        MainWindow mainWindow = MainWindow.getInstance();
        boolean autoPop = App.config.isBrowserExtractAutoPop();
        App.config.setBrowserExtractAutoPop(false);
        try {
            AtomicInteger rows = new AtomicInteger();
            SwingUtilities.invokeAndWait(() -> {
                rows.set(MainWindowTable.getINSTANCE().getTableModel().getRowCount());
                mainWindow.urlTextField.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/play.html");
                mainWindow.parseButton.doClick();
            });
            AppStartTest.waitMessage("内置浏览器", 15_000);
            AbstractButton agree = AppStartTest.waitButton("同意", 1000);
            SwingUtilities.invokeLater(agree::doClick);

            JOptionPane error = AppStartTest.waitMessage("授权服务器拒绝提供浏览器密钥", 15_000);
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(error).dispose());
            assertNull(mainWindow.getBrowserFrame());
            SwingUtilities.invokeAndWait(() -> assertEquals(rows.get(), MainWindowTable.getINSTANCE().getTableModel().getRowCount()));
        } finally {
            App.config.setBrowserExtractAutoPop(autoPop);
            server.stop(0);
        }
    }

    /**
     * The drop-down's 按配置自动抓取 opens its window behind the browser licence check, so here it stops there with its message.
     */
    @Test
    void simpleAutoBrowserEntryStopsAtLicenceCheck() throws Exception {
        AppStartTest.startApp();
        SwingUtilities.invokeAndWait(() -> MainWindow.getInstance().toolComboBox.setSelectedItem("按配置自动抓取"));
        JOptionPane error = AppStartTest.waitMessage("授权服务器拒绝提供浏览器密钥", 15_000);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(error).dispose());
    }

    /**
     * The drop-down's tools that FrameBrowserHelper opens stop at the licence check too: the loading dialog closes
     * and the refusal is shown.
     */
    @Test
    void browserToolEntriesCloseTheirLoadingDialogAndShowTheLicenceRefusal() throws Exception {
        AppStartTest.startApp();
        for (String tool : List.of("嗅探", "提取网页资源", "网页链接提取", "整站下载")) {
            SwingUtilities.invokeAndWait(() -> MainWindow.getInstance().toolComboBox.setSelectedItem(tool));
            JOptionPane error = AppStartTest.waitMessage("授权服务器拒绝提供浏览器密钥", 15_000);
            SwingUtilities.invokeAndWait(() -> {
                SwingUtilities.getWindowAncestor(error).dispose();
                assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof LoadingDialog && w.isShowing()), tool);
            });
        }
    }

    /**
     * From just behind the licence check: the video_extract window is opened for a job as MainWindow opens it after
     * the key, with a browser instance the test made, and handed to MainWindow. Its job completes; a queued link
     * whose page fetches its media by script then reuses that window and completes too, its item downloaded. With
     * auto-close on, the next success closes the window as the user's close does: browser released, window closed.
     */
    @Test
    void queuedBrowserExtractionCompletesItsJob() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            byte[] body = (page ? "<html><body><script>var x = new XMLHttpRequest(); x.open('GET', '"
                    + path.replace(".html", ".mp4") + "'); x.send();</script></body></html>" : "MP4DATA").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "video/mp4");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppStartTest.startApp();
        MainWindow mainWindow = MainWindow.getInstance();
        BrowserInstance instance = BrowserHelper.getBrowserInstance(null);
        BrowserExtractJob first = new BrowserExtractJob(new UrlParseParam().setUrl(base + "/opened.html"));
        AtomicReference<BrowserFrame> frame = new AtomicReference<>();
        boolean autoClose = App.config.isBrowserExtractSuccessAutoClose();
        App.config.setBrowserExtractSuccessAutoClose(false);
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.set(new BrowserFrame(new BrowserFrameParam().setBrowserOprType(BrowserOprType.video_extract)
                        .setBrowserExtractJob(first).setUrlParseParam(first.getUrlParseParam())
                        .setVideoHostEnum(VideoHostEnum.GENERIC).setBrowserInstance(instance)));
                try {
                    frame.get().init();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                ReflectUtil.setFieldValue(mainWindow, "browserFrame", frame.get());
                ReflectUtil.setFieldValue(mainWindow, "browserFrameInstance", instance);
            });
            first.getFuture().get(15, TimeUnit.SECONDS);
            MainWindowDownloadTest.waitStatus("opened", DownloadStatusEnum.FINISH);

            // HTML without media: the browser queue, which reuses the open window (no consent asked, no key)
            mainWindow.parseUrl(new UrlParseParam().setUrl(base + "/queued.html").setSilent(true));
            MainWindowDownloadTest.waitStatus("queued", DownloadStatusEnum.FINISH);
            assertTrue(BrowserExtractQueue.getInstance().getCurrentJob() == null);
            assertEquals(0, BrowserExtractQueue.getInstance().getPendingCount());

            App.config.setBrowserExtractSuccessAutoClose(true);
            mainWindow.parseUrl(new UrlParseParam().setUrl(base + "/closing.html").setSilent(true));
            MainWindowDownloadTest.waitStatus("closing", DownloadStatusEnum.FINISH);
            for (int i = 0; i < 50 && !frame.get().isClose(); i++) {
                Thread.sleep(100);
            }
            assertTrue(frame.get().isClose());
            assertNull(instance.getBrowser());
        } finally {
            App.config.setBrowserExtractSuccessAutoClose(autoClose);
            SwingUtilities.invokeAndWait(() -> {
                if (frame.get() != null) {
                    frame.get().dispatchEvent(new WindowEvent(frame.get(), WindowEvent.WINDOW_CLOSING));
                    frame.get().dispose();
                }
                ReflectUtil.setFieldValue(mainWindow, "browserFrame", null);
                ReflectUtil.setFieldValue(mainWindow, "browserFrameInstance", null);
            });
            server.stop(0);
        }
    }
}
