package com.obdavex.kedo.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.model.BatchUrlItem;
import com.obdavex.kedo.App;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BatchUrlListDialogTest {

    private HttpServer server;
    private BatchUrlListDialog dialog;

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
        App.config = ConfigUtil.getInstance();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = new byte[1024];
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String video = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp4";
        String unsupported = "ftp://127.0.0.1/b.mp4";

        SwingUtilities.invokeAndWait(() -> {
            dialog = new BatchUrlListDialog(List.of(new BatchUrlItem().setUrl(video)));
            dialog.addVideoList(List.of(new BatchUrlItem().setUrl(unsupported), new BatchUrlItem().setUrl(video)));
            dialog.parseAllButton.doClick();
        });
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
        assertTrue(DownloaderItemService.getINSTANCE().listAll().stream().anyMatch(i -> video.equals(i.getVideoInfo().getUrl())));
    }

    private boolean done(int row) throws Exception {
        String[] state = new String[1];
        SwingUtilities.invokeAndWait(() -> state[0] = String.valueOf(dialog.tableModel.getValueAt(row, BatchUrlListDialog.COL_STATE)));
        return state[0].equals(BatchUrlListDialog.STATE_DOWNLOADED) || state[0].startsWith(BatchUrlListDialog.STATE_FAIL);
    }
}
