/*
 * Drives the batch URL dialog against a local HTTP server. GET requests get 1024 bytes served as
 * video/mp4, so those links parse and download, while POST bodies are queued as webhook notices.
 * One test adds a supported link, an ftp link and a duplicate, clicks parse-all, waits until both
 * rows reach a final state and checks the state filter. The other turns on batch-finish
 * notification and waits for its notice.
 */
package com.obdavex.kedo.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.IoUtil;

import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.model.BatchUrlItem;
import com.obdavex.kedo.App;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BatchUrlListDialogTest {

    private HttpServer server;
    private BatchUrlListDialog dialog;
    /** Bodies POSTed to the local webhook (notices) */
    private final BlockingQueue<String> hooks = new LinkedBlockingQueue<>();

    @BeforeEach
    void setUp() throws Exception {
        // The dialog and the services read App.config, so it is set before anything is built.
        App.config = ConfigUtil.getInstance();
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request that is not a POST is answered with these 1024 zero bytes.
            byte[] bytes = new byte[1024];
            if ("POST".equals(exchange.getRequestMethod())) {
                hooks.add(IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8));
                // POST bodies are recorded for finishedBatchIsNotified and answered with errcode
                // 0.
                bytes = "{\"errcode\":0}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(dialog::dispose);
        server.stop(0);
    }

    /**
     * The batch list parses its links through the main window; the state column feeds the state filter.
     */
    @Test
    void linksAreParsedAndFilteredByState() throws Exception {
        String video = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp4";
        String unsupported = "ftp://127.0.0.1/b.mp4";

        SwingUtilities.invokeAndWait(() -> {
            dialog = new BatchUrlListDialog(List.of(new BatchUrlItem().setUrl(video)));
            // The same video URL is given again here. The later row count of 2 shows it is not
            // added twice, leaving row 0 as the video and row 1 as the ftp link.
            dialog.addVideoList(List.of(new BatchUrlItem().setUrl(unsupported), new BatchUrlItem().setUrl(video)));
            dialog.parseAllButton.doClick();
        });
        // Parsing and downloading run off the event thread, so the rows are polled every 50 ms for
        // up to 15 seconds.
        long end = System.currentTimeMillis() + 15_000;
        while (!done(0) || !done(1)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
        String[] states = new String[2];
        int[] visible = new int[3];
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(2, dialog.tableModel.getRowCount());
            states[0] = String.valueOf(dialog.tableModel.getValueAt(0, BatchUrlListDialog.COL_STATE));
            states[1] = String.valueOf(dialog.tableModel.getValueAt(1, BatchUrlListDialog.COL_STATE));
            // The filter combo is changed on the event thread and the table's visible row count is
            // read right after; indices 1, 3 and 2 must each leave exactly one of the two rows
            // visible.
            dialog.statusCombo.setSelectedIndex(1);
            visible[0] = dialog.table.getRowCount();
            dialog.statusCombo.setSelectedIndex(3);
            visible[1] = dialog.table.getRowCount();
            dialog.statusCombo.setSelectedIndex(2);
            visible[2] = dialog.table.getRowCount();
        });
        assertEquals(BatchUrlListDialog.STATE_DOWNLOADED, states[0]);
        assertTrue(states[1].startsWith(BatchUrlListDialog.STATE_FAIL), states[1]);
        assertEquals(1, visible[0]);
        assertEquals(1, visible[1]);
        assertEquals(1, visible[2]);
        // The finished download must also appear in the global downloader list, not only in the
        // dialog.
        assertTrue(DownloaderItemService.getINSTANCE().listAll().stream().anyMatch(i -> video.equals(i.getVideoInfo().getUrl())));
    }

    /**
     * When the links handed over in one go are all parsed, the batch-parse switch sends its notice.
     */
    @Test
    void finishedBatchIsNotified() throws Exception {
        ConfigUtil config = ConfigUtil.getInstance();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Pointing the webhook key at the local server makes the notice arrive as a POST in hooks.
        config.setQiweiKey(base + "/hook");
        config.setMessageNotify(true);
        config.setBatchExtractFinishNotify(true);
        try {
            // Called after the setters, and again in finally after they are undone, so the message
            // helper works with the current settings.
            MessageManageHelper.updateMessageInfo();
            SwingUtilities.invokeAndWait(() -> {
                dialog = new BatchUrlListDialog(List.of(new BatchUrlItem().setUrl(base + "/c.mp4")));
                dialog.parseAllButton.doClick();
            });
            // the finished download may send its own notice too
            String body;
            // Each poll waits up to 15 seconds, and bodies without the batch-finished text are
            // skipped. A timeout yields null, which ends the loop and fails the assertNotNull.
            do {
                body = hooks.poll(15, TimeUnit.SECONDS);
            } while (body != null && !body.contains("批量解析完成"));
            assertNotNull(body);
        } finally {
            // The shared config instance outlives this test, so the webhook key and both switches
            // are turned back off.
            config.setQiweiKey("");
            config.setMessageNotify(false);
            config.setBatchExtractFinishNotify(false);
            MessageManageHelper.updateMessageInfo();
        }
    }

    /**
     * Reads the state cell on the event thread. A row counts as done once it shows
     * STATE_DOWNLOADED, or a text that starts with STATE_FAIL and may have more after it.
     */
    private boolean done(int row) throws Exception {
        String[] state = new String[1];
        SwingUtilities.invokeAndWait(() -> state[0] = String.valueOf(dialog.tableModel.getValueAt(row, BatchUrlListDialog.COL_STATE)));
        return state[0].equals(BatchUrlListDialog.STATE_DOWNLOADED) || state[0].startsWith(BatchUrlListDialog.STATE_FAIL);
    }
}
