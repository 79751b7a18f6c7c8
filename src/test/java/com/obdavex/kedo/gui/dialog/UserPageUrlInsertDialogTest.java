/*
 * Serves two linked HTML list pages and stub video paths from a local HTTP server, then extracts
 * the first page through `UserPageUrlInsertDialog`. The resulting `BatchVideoListDialog` must show
 * the two links, record the page in the extraction history, and grow to three rows after "load
 * more" follows the next-page link. "Download all" must mark every row as OK and put all three
 * items into the main download list, grouped under the page title and named by index and link
 * text.
 */
package com.obdavex.kedo.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.kedo.App;
import com.obdavex.kedo.history.UserPageExtractHistoryRecord;
import com.obdavex.kedo.history.UserPageExtractHistoryStore;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UserPageUrlInsertDialogTest {

    /**
     * Created inside the test and stopped in `tearDown`, after every window has been disposed.
     */
    private HttpServer server;

    @AfterEach
    void tearDown() {
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        server.stop(0);
    }

    /**
     * A list page with a next-page link: extracted, loaded more, kept in history, handed to download.
     */
    @Test
    void userPageIsExtractedLoadedMoreKeptInHistoryAndDownloaded() throws Exception {
        App.config = ConfigUtil.getInstance();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first page has two video links and a next-page link labeled 下一页 that points to the
        // second page, and its `<title>` gives the expected list and group name.
        serve("/list1.html", "<html><head><title>My list</title></head><body>"
                + "<a href=\"/v/1.mp4\">one</a> <a href=\"/v/2.mp4\">two</a> <a href=\"/list2.html\">下一页</a></body></html>");
        serve("/list2.html", "<html><body><a href=\"/v/3.mp4\">three</a></body></html>");
        // HttpServer matches contexts by path prefix, so this one answers every `/v/...` link with
        // a short text body.
        serve("/v/", "not really a video");
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list1.html";

        SwingUtilities.invokeAndWait(() -> {
            // Built and clicked on the EDT without being shown; the extraction result appears as a
            // separate batch dialog, found by polling.
            UserPageUrlInsertDialog insertDialog = new UserPageUrlInsertDialog();
            insertDialog.urlField.setText(url);
            insertDialog.extractButton.doClick();
        });
        BatchVideoListDialog[] found = new BatchVideoListDialog[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // `isDisplayable` is used rather than `isShowing`, and the last matching window in
                // the list wins.
                if (window instanceof BatchVideoListDialog d && d.isDisplayable()) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        BatchVideoListDialog dialog = found[0];
        assertEquals(2, rows(dialog));
        // The test expects the record at index 0 to be this extraction, with its title taken from
        // the page's `<title>` and its type "public".
        UserPageExtractHistoryRecord record = UserPageExtractHistoryStore.getInstance().listRecords().get(0);
        assertEquals(url, record.getUrl());
        assertEquals("My list", record.getTitle());
        assertEquals("public", record.getType());

        SwingUtilities.invokeAndWait(dialog.loadMoreButton::doClick);
        waitFor(() -> rows(dialog) == 3);
        // The history count is polled separately, since it may update after the third row appears.
        waitFor(() -> Integer.valueOf(3).equals(UserPageExtractHistoryStore.getInstance().listRecords().get(0).getLastItemCount()));

        SwingUtilities.invokeAndWait(dialog.downloadAllButton::doClick);
        // Done only when no row is empty, waiting or parsing; the final states are then required
        // to be OK.
        waitFor(() -> {
            for (int i = 0; i < 3; i++) {
                String state = String.valueOf(dialog.tableModel.getValueAt(i, BatchVideoListDialog.COL_STATE));
                if (state.isEmpty() || state.equals(BatchUrlListDialog.STATE_WAIT) || state.equals(BatchUrlListDialog.STATE_PARSING)) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 0; i < 3; i++) {
            assertEquals(BatchUrlListDialog.STATE_OK, dialog.tableModel.getValueAt(i, BatchVideoListDialog.COL_STATE));
        }
        // in the main window's download list: grouped under the list title, named by index and item title
        List<String> titles = new ArrayList<>();
        for (DownloaderItem item : DownloaderItemService.getINSTANCE().listAll()) {
            // Only items whose URL starts with this server's `/v/` prefix are checked, so download
            // items from other tests are ignored.
            if (item.getVideoInfo().getUrl().startsWith(url.replace("/list1.html", "/v/"))) {
                assertEquals("My list", item.getVideoInfo().getDownloadConfig().getGroupName());
                titles.add(item.getVideoInfo().getTitle());
            }
        }
        // Sorted because the list order is not fixed; each title is the item's 1-based index
        // joined to its link text, for example `1_one`.
        Collections.sort(titles);
        assertEquals(List.of("1_one", "2_two", "3_three"), titles);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static int rows(BatchVideoListDialog dialog) {
        // Reads the row count on the EDT; the checked exception is wrapped because this is called
        // inside a `BooleanSupplier`.
        int[] count = new int[1];
        try {
            SwingUtilities.invokeAndWait(() -> count[0] = dialog.tableModel.getRowCount());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return count[0];
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Fails once 15 s have passed without the condition becoming true; a condition that is
        // already true returns at once.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
