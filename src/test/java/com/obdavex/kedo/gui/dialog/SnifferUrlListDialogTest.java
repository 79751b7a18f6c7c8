/*
 * Checks that media items added from a non-EDT capture thread appear once per URL in the sniffer
 * list, and that downloading a selected row hands it to the main window. The resulting request to
 * a local HTTP server must carry the `Referer` header recorded with the sniffed item.
 */
package com.obdavex.kedo.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdavex.client.model.SnifferItemModel;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.kedo.App;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SnifferUrlListDialogTest {

    /**
     * Capture threads add sniffed media (each link once); a chosen row goes to the main window's downloads.
     */
    @Test
    void sniffedItemsAreListedAndOneIsDownloaded() throws Exception {
        App.config = ConfigUtil.getInstance();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> referer = new AtomicReference<>();
        server.createContext("/", exchange -> {
            // `compareAndSet` keeps only the first request's `Referer`, so later requests cannot
            // overwrite the value being checked.
            referer.compareAndSet(null, exchange.getRequestHeaders().getFirst("Referer"));
            // Every path answers with a fixed 1024-byte body of zeros.
            exchange.sendResponseHeaders(200, 1024);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A one-element array lets the EDT lambda hand back the dialog it builds.
        SnifferUrlListDialog[] dialog = new SnifferUrlListDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new SnifferUrlListDialog());
        SnifferItemModel video = new SnifferItemModel().setUrl(base + "/v/a.mp4")
                .setMediaType("video/mp4").setRequestHeaders(Map.of("Referer", base + "/page.html"));
        // Runs on a plain thread, like a capture thread. The same video item is added twice, so
        // three calls must still produce two rows.
        Thread capture = new Thread(() -> {
            dialog[0].addSnifferItem(video);
            dialog[0].addSnifferItem(video);
            dialog[0].addSnifferItem(new SnifferItemModel().setUrl(base + "/v/b.m3u8").setMediaType("application/vnd.apple.mpegurl"));
        });
        capture.start();
        capture.join();
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(2, dialog[0].tableModel.getRowCount());
            dialog[0].table.setRowSelectionInterval(0, 0);
            dialog[0].downloadButton.doClick();
        });
        String[] state = new String[1];
        // A single 10 s deadline covers both waits that follow.
        long end = System.currentTimeMillis() + 10_000;
        do {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> state[0] = String.valueOf(dialog[0].tableModel.getValueAt(0, SnifferUrlListDialog.COL_STATE)));
        } while (state[0].equals("准备下载"));
        assertEquals("已提交下载", state[0]);
        // the main window downloads it with the sniffed request headers
        while (referer.get() == null) {
            assertTrue(System.currentTimeMillis() < end, "not downloaded");
            Thread.sleep(50);
        }
        assertEquals(base + "/page.html", referer.get());
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
        server.stop(0);
    }
}
