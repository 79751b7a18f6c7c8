package com.obdavex.kedo.gui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.AppStartTest;
import com.obdavex.kedo.web.KedoWebAppBridge;
import com.obdavex.web.model.WebSharedSettingsVO;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Links parsed from the main window: a page on 127.0.0.1 with a video becomes a row that downloads to FINISH.
 */
public class MainWindowDownloadTest {

    private static final byte[] CLIP = new byte[100 * 1024];
    private static HttpServer server;
    private static String base;
    /** how often the page of the always failing video was parsed */
    private static final AtomicInteger goneParses = new AtomicInteger();

    @BeforeAll
    static void setUp() throws Exception {
        Arrays.fill(CLIP, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/gone.html")) {
                    goneParses.incrementAndGet();
                } else if (path.startsWith("/gone")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                if (path.endsWith(".html")) {
                    String name = path.substring(1, path.length() - 5);
                    byte[] page = ("<html><head><title>" + name + "</title></head><body><video src=\"/" + name
                            + ".mp4\"></video></body></html>").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().add("Content-Type", "text/html");
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                    return;
                }
                exchange.getResponseHeaders().add("Content-Type", "video/mp4");
                exchange.sendResponseHeaders(200, CLIP.length);
                boolean slow = path.startsWith("/slow");
                for (int i = 0; i < CLIP.length; i += 4096) {
                    out.write(CLIP, i, 4096);
                    if (slow) {
                        out.flush();
                        Thread.sleep(120);
                    }
                }
            } catch (Exception ignore) {
                // client stopped
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppStartTest.startApp();
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    /**
     * A pasted link: row to FINISH, the file handed to the system to open, and the row is back after a restart.
     */
    @Test
    void pastedLinkDownloadsAndIsBackAfterRestart() throws Exception {
        MainWindow mainWindow = MainWindow.getInstance();
        SwingUtilities.invokeAndWait(() -> {
            mainWindow.urlTextField.setText(base + "/clip.html");
            mainWindow.parseButton.doClick();
        });
        DownloaderItem item = waitStatus("clip", DownloadStatusEnum.FINISH);
        assertTrue(item.getFile().getPath().startsWith(App.config.getSaveFilePath()), item.getFile().getPath());
        assertEquals(CLIP.length, item.getFile().length());

        select(item);
        SwingUtilities.invokeLater(() -> mainWindow.openFileMenuItem.doClick());
        try {
            // 没有可用的打开程序时只提示打开失败；文件本身一定是交给了系统去打开
            JOptionPane pane = AppStartTest.waitMessage("打开失败", 1500);
            assertFalse(String.valueOf(pane.getMessage()).contains("文件不存在"));
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        } catch (AssertionError noDialog) {
            // 打开成功
        }

        File store = new File(System.getProperty("user.home"), ".kedou/download-items.json");
        long end = System.currentTimeMillis() + 5000;
        while (!(store.isFile() && FileUtil.readUtf8String(store).contains("FINISH")) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        String out = AppStartTest.runProbe(new File(System.getProperty("user.home")), "rows");
        assertTrue(out.contains("ROW clip|" + DownloadStatusEnum.FINISH.getDesc()), out);
    }

    /**
     * The concurrency limit changed while downloads run (through the web settings join), and the row actions.
     */
    @Test
    void liveConcurrencyLimitAndRowActions() throws Exception {
        MainWindow mainWindow = MainWindow.getInstance();
        KedoWebAppBridge bridge = new KedoWebAppBridge();
        int oldIndex = App.config.getDownloadMaxLimitTask();
        bridge.updateSharedSettings(new WebSharedSettingsVO().setDownloadMaxLimitTask(0));
        try {
            mainWindow.parseUrl(new UrlParseParam().setUrl(base + "/slow1.html").setSilent(true));
            mainWindow.parseUrl(new UrlParseParam().setUrl(base + "/slow2.html").setSilent(true));
            DownloaderItem first = waitStatus("slow1", DownloadStatusEnum.DOWNLOADING);
            DownloaderItem second = find("slow2");
            assertEquals(DownloadStatusEnum.NONE, second.getDownloadStatusEnum());

            bridge.updateSharedSettings(new WebSharedSettingsVO().setDownloadMaxLimitTask(1));
            waitStatus("slow2", DownloadStatusEnum.DOWNLOADING);

            action(first, mainWindow.pauseMenuItem);
            waitStatus("slow1", DownloadStatusEnum.TEMPSTOP);
            action(second, mainWindow.cancelMenuItem);
            waitStatus("slow2", DownloadStatusEnum.CANCEL);
            action(first, mainWindow.retryMenuItem);
            action(second, mainWindow.retryExtractMenuItem);
            waitStatus("slow1", DownloadStatusEnum.FINISH);
            waitStatus("slow2", DownloadStatusEnum.FINISH);
            assertEquals(CLIP.length, second.getFile().length());

            action(first, mainWindow.deleteMenuItem);
            AtomicReference<Integer> row = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> row.set(MainWindowTable.getINSTANCE().indexOf(first)));
            assertEquals(-1, row.get());
            assertFalse(DownloaderItemService.getINSTANCE().listAll().contains(first));
        } finally {
            bridge.updateSharedSettings(new WebSharedSettingsVO().setDownloadMaxLimitTask(oldIndex));
        }
    }

    /**
     * The status line after a delete, with a download that changes its status between any two reads.
     */
    @Test
    void statisticCountsTheShownStatusAndTheDeletion() throws Exception {
        DownloaderItem item = new DownloaderItem() {
            @Override
            public DownloadStatusEnum getDownloadStatusEnum() {
                DownloadStatusEnum now = super.getDownloadStatusEnum();
                setDownloadStatusEnum(DownloadStatusEnum.FINISH);
                return now;
            }
        };
        SwingUtilities.invokeAndWait(() -> {
            MainWindowTable table = MainWindowTable.getINSTANCE();
            table.refreshStatistic();
            String before = MainWindow.getInstance().statisticLabel.getText();
            item.setDownloadStatusEnum(DownloadStatusEnum.NONE);
            table.addRow(item);
            item.setDownloadStatusEnum(DownloadStatusEnum.DOWNLOADING);
            table.refreshRow(item);
            table.deleteRow(table.indexOf(item));
            assertEquals(before, MainWindow.getInstance().statisticLabel.getText());
        });
    }

    /**
     * With 失败自动重新解析 on, a failed download is parsed again once by itself; the second failure stays FAIL.
     */
    @Test
    void failedDownloadIsReExtractedOnce() throws Exception {
        App.config.setAutoRetryExtract(true);
        try {
            MainWindow.getInstance().parseUrl(new UrlParseParam().setUrl(base + "/gone.html").setSilent(true));
            long end = System.currentTimeMillis() + 20_000;
            while (goneParses.get() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            waitStatus("gone", DownloadStatusEnum.FAIL);
            Thread.sleep(500);
            assertEquals(2, goneParses.get());
            waitStatus("gone", DownloadStatusEnum.FAIL);
        } finally {
            App.config.setAutoRetryExtract(false);
        }
    }

    private static void action(DownloaderItem item, JMenuItem menuItem) throws Exception {
        select(item);
        SwingUtilities.invokeAndWait(menuItem::doClick);
    }

    private static void select(DownloaderItem item) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            int row = MainWindowTable.getINSTANCE().indexOf(item);
            MainWindow.getInstance().downloadTable.setRowSelectionInterval(row, row);
        });
    }

    private static DownloaderItem find(String title) throws Exception {
        AtomicReference<DownloaderItem> found = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            MainWindowTable table = MainWindowTable.getINSTANCE();
            for (int i = 0; i < table.getTableModel().getRowCount(); i++) {
                if (title.equals(table.getItem(i).getTitle())) {
                    found.set(table.getItem(i));
                    return;
                }
            }
        });
        return found.get();
    }

    /**
     * Waits until the row with this title shows the status (read from the table's status column).
     */
    public static DownloaderItem waitStatus(String title, DownloadStatusEnum status) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            DownloaderItem item = find(title);
            AtomicReference<Object> shown = new AtomicReference<>();
            if (item != null) {
                SwingUtilities.invokeAndWait(() -> shown.set(MainWindowTable.getINSTANCE().getTableModel()
                        .getValueAt(MainWindowTable.getINSTANCE().indexOf(item), MainWindowTable.COL_STATUS)));
                if (status.getDesc().equals(shown.get())) {
                    return item;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(title + " never " + status + ", now " + (find(title) == null ? null : find(title).getDownloadStatusEnum()));
    }
}
