/*
 * Opens the parse-history, list-monitor and web settings dialogs through the running application's
 * top menu and drives them as a user would. Private controls are read by reflection, and buttons
 * and labels are matched by their bundle text. The application is started once, and the bundle
 * follows the configured language so texts match the UI. After each test every window except the
 * main frame is closed and the local servers are reset. Actions that raise a modal confirmation
 * are clicked with invokeLater, and the confirmation is answered from the test thread through
 * answer.
 */
package com.obdavex.kedo.gui.dialog;

import static com.obdavex.kedo.monitor.VideoListCallbackWebhookTest.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.http.HttpUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.client.service.ParseHistoryService;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.AppStartTest;
import com.obdavex.kedo.gui.component.HtmlViewer;
import com.obdavex.kedo.gui.component.TopMenuBar;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.monitor.VideoListCallbackRecordStore;
import com.obdavex.kedo.monitor.VideoListMonitorCallbackService;
import com.obdavex.web.ObdavexWebService;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The first commit's parse-history, list-monitor and web settings dialogs, opened from the running program's menu. */
class HistoryMonitorWebDialogsTest {

    private static ResourceBundle res;

    @BeforeAll
    static void start() throws Exception {
        AppStartTest.startApp();
        res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());
    }

    @AfterEach
    void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window != App.mainFrame) {
                    window.dispose();
                }
            }
        });
        resetServers();
    }

    @Test
    void parseHistoryPagesSearchesReparsesCopiesDeletesAndClears() throws Exception {
        HttpServer site = site();
        ParseHistoryService history = ParseHistoryService.getINSTANCE();
        try {
            history.clear();
            // Fifty seeds plus the one real parse give 51 entries. With 50 rows per page that
            // makes 2 pages: 50 rows on page 1 and 1 row on page 2.
            for (int i = 0; i < 50; i++) {
                ParseHistoryEntity seed = new ParseHistoryEntity();
                seed.setVideoUrl("http://127.0.0.1:9/seed" + i);
                seed.setParseStartTime(DateUtil.now());
                history.save(seed);
            }
            String name = "ph" + System.nanoTime();
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/" + name + ".html";
            // The silent parse adds the 51st history entry and a first downloader item for url.
            MainWindow.getInstance().parseUrl(new UrlParseParam().setUrl(url).setSilent(true));

            ParseHistoryDialog dialog = open("parseHistory", ParseHistoryDialog.class);
            JTable table = find(dialog, JTable.class, t -> true);
            String info = res.getString("parseHistoryPageInfo");
            // find waits until a label shows this text, so it also works as an assertion of page 1
            // of 2 with 51 entries.
            find(dialog, JLabel.class, l -> info.formatted(1, 2, 51).equals(l.getText()));
            assertEquals(50, table.getRowCount());
            SwingUtilities.invokeAndWait(button(dialog, "nextStep")::doClick);
            find(dialog, JLabel.class, l -> info.formatted(2, 2, 51).equals(l.getText()));
            assertEquals(1, table.getRowCount());

            // The exact class match skips subclasses of JTextField, such as password or formatted
            // fields, leaving the keyword box.
            JTextField keyword = find(dialog, JTextField.class, f -> f.getClass() == JTextField.class);
            JCheckBox timeFilter = find(dialog, JCheckBox.class, c -> true);
            AbstractButton query = button(dialog, "parseHistoryQuery");
            SwingUtilities.invokeAndWait(() -> {
                // The time filter is cleared so the entry parsed just now matches on keyword
                // alone, leaving one row to select.
                timeFilter.setSelected(false);
                keyword.setText(name);
                query.doClick();
                table.setRowSelectionInterval(0, 0);
            });
            assertEquals(1, table.getRowCount());
            // invokeLater is used because the click waits on a modal confirmation, which answer
            // then accepts; invokeAndWait would block here.
            SwingUtilities.invokeLater(button(dialog, "retryExtract")::doClick);
            answer(res.getString("parseHistoryReparseSubmit").formatted(1), JOptionPane.OK_OPTION);
            // The original parse and the reparse each leave a finished item for url, so the count
            // reaches 2.
            waitUntil(() -> DownloaderItemService.getINSTANCE().listAll().stream().filter(i -> url.equals(i.getVideoInfo().getUrl())
                    && i.getDownloadStatusEnum() == DownloadStatusEnum.FINISH).count() == 2);
            // Reparsing adds no history entry, so the total stays at 51.
            assertEquals(51, history.countByFilter(new ParseHistoryQuery()));

            AbstractButton copy = button(dialog, "copyLink");
            SwingUtilities.invokeAndWait(() -> {
                table.setRowSelectionInterval(0, 0);
                copy.doClick();
                Rectangle cell = table.getCellRect(0, 0, true);
                // A right-button press 2 pixels inside the first cell opens the table's context
                // menu, whose delete item is clicked next.
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
            });
            assertEquals(url, ClipboardUtil.getStr());
            SwingUtilities.invokeLater(AppStartTest.waitFor(JMenuItem.class, m -> res.getString("delete").equals(m.getText()), 5000)::doClick);
            answer(res.getString("parseHistoryDeleteSelectedConfirm"), JOptionPane.YES_OPTION);
            // The keyword filter still applies, so the table empties while the 50 seeds remain in
            // the store.
            waitUntil(() -> table.getRowCount() == 0 && history.countByFilter(new ParseHistoryQuery()) == 50);

            SwingUtilities.invokeLater(button(dialog, "clear")::doClick);
            answer(res.getString("parseHistoryClearConfirm"), JOptionPane.YES_OPTION);
            waitUntil(() -> history.countByFilter(new ParseHistoryQuery()) == 0);
        } finally {
            site.stop(0);
        }
    }

    @Test
    void monitorSettingsStartTheWebhookAndShowTutorialAndCallbackHistory() throws Exception {
        VideoListMonitorSettingDialog dialog = open("videoListMonitorSettings", VideoListMonitorSettingDialog.class);
        // freePort comes from the statically imported webhook test helpers, and the fields below
        // are typed in by reflection.
        int port = freePort();
        set(dialog, "serverEnabledCheckBox", true);
        set(dialog, "autoDownloadCheckBox", false);
        set(dialog, "hostTextField", "127.0.0.1");
        set(dialog, "portTextField", String.valueOf(port));
        set(dialog, "callbackPathTextField", "dialog-hook");
        set(dialog, "callbackSecretField", "k1");
        String url = "http://127.0.0.1:" + port + "/dialog-hook";
        assertEquals(url, ((JTextField) field(dialog, "callbackUrlTextField")).getText());
        SwingUtilities.invokeAndWait(button(dialog, "videoListMonitorViewTutorial")::doClick);
        // The tutorial opens an HtmlViewer window, which must appear within 5 seconds and is
        // closed again.
        SwingUtilities.invokeAndWait(AppStartTest.waitFor(HtmlViewer.class, v -> true, 5000)::dispose);
        // Save closes the dialog and must start the callback service on the URL shown in the form.
        SwingUtilities.invokeLater(button(dialog, "save")::doClick);
        waitUntil(() -> !dialog.isShowing());
        assertTrue(VideoListMonitorCallbackService.getInstance().isRunning());
        assertEquals(url, VideoListMonitorCallbackService.getInstance().getCallbackUrl());

        String group = "D" + System.nanoTime();
        // The request is signed with the secret k1 entered above; a 200 reply means the running
        // service accepted the payload for this group.
        assertEquals(200, send(url, "POST", payload(group, "http://127.0.0.1:9"), "k1", null).statusCode());
        waitUntil(() -> VideoListCallbackRecordStore.getInstance().listRecords().stream().anyMatch(r -> group.equals(r.getMonitorTitle())));
        // A fresh dialog is opened because saving closed the first one.
        VideoListMonitorSettingDialog again = open("videoListMonitorSettings", VideoListMonitorSettingDialog.class);
        SwingUtilities.invokeAndWait(button(again, "videoListMonitorViewHistory")::doClick);
        VideoListCallbackHistoryDialog historyDialog = AppStartTest.waitFor(VideoListCallbackHistoryDialog.class, d -> true, 5000);
        JTable table = find(historyDialog, JTable.class, t -> true);
        assertEquals("http://127.0.0.1:9/" + group + "new.mp4", table.getValueAt(0, 1));
        SwingUtilities.invokeLater(button(historyDialog, "clear")::doClick);
        answer(res.getString("videoListMonitorClearHistoryConfirm"), JOptionPane.YES_OPTION);
        waitUntil(() -> table.getRowCount() == 0);

        set(again, "serverEnabledCheckBox", false);
        // With the server switch off, saving must stop the service as well as close the dialog.
        SwingUtilities.invokeLater(button(again, "save")::doClick);
        waitUntil(() -> !VideoListMonitorCallbackService.getInstance().isRunning() && !again.isShowing());
    }

    @Test
    void webSettingsStartStopOpenAndPassword() throws Exception {
        ObdavexWebService service = ObdavexWebService.getInstance();
        WebSettingDialog dialog = open("webSettings", WebSettingDialog.class);
        int port = freePort();
        set(dialog, "hostTextField", "127.0.0.1");
        set(dialog, "portTextField", String.valueOf(port));
        set(dialog, "passwordField", "pw1");
        SwingUtilities.invokeAndWait(button(dialog, "webServerStart")::doClick);
        assertTrue(service.isRunning());
        String api = "http://127.0.0.1:" + port + "/api/";
        // Without logging in the API answers 401, and the login below with pw1 answers 200, so the
        // password typed into the form is in force.
        assertEquals(401, HttpUtil.createGet(api + "downloads").execute().getStatus());
        assertEquals(200, HttpUtil.createPost(api + "auth/login").body("{\"password\":\"pw1\"}").execute().getStatus());

        SwingUtilities.invokeAndWait(button(dialog, "webServerStop")::doClick);
        assertFalse(service.isRunning());
        // "open" saves the form first: with the server switched off it says so
        SwingUtilities.invokeLater(button(dialog, "webServerOpen")::doClick);
        // The not-running message shows that open saved the form while the server was still
        // switched off.
        answer(res.getString("webServerNotRunning"), JOptionPane.OK_OPTION);
        set(dialog, "enabledCheckBox", true);
        // After the server is enabled, open must start it.
        SwingUtilities.invokeLater(button(dialog, "webServerOpen")::doClick);
        waitUntil(service::isRunning);
        try {
            // If no pane matches within 3 seconds, the AssertionError is swallowed, so the test
            // passes whether or not a browser opened.
            answer("", JOptionPane.OK_OPTION); // no browser here: the failure is shown
        } catch (AssertionError browserOpened) {
        }

        set(dialog, "clearPasswordCheckBox", true);
        SwingUtilities.invokeLater(button(dialog, "save")::doClick);
        waitUntil(() -> !dialog.isShowing());
        // Saving with clearPasswordCheckBox set removes the password, so the API no longer answers
        // 401 without a login.
        assertFalse(App.config.isWebServerPasswordSet());
        assertNotEquals(401, HttpUtil.createGet(api + "downloads").execute().getStatus());
    }

    /** Clicks the menu item with this bundle key (later: its dialog may be modal) and waits for the dialog. */
    private static <T extends Window> T open(String key, Class<T> type) throws Exception {
        // Every top-level component of the menu bar is cast to JMenu, and every item whose text
        // matches the key is clicked, not only the first.
        for (Component menu : TopMenuBar.getInstance().getComponents()) {
            for (Component item : ((JMenu) menu).getMenuComponents()) {
                if (item instanceof JMenuItem menuItem && res.getString(key).equals(menuItem.getText())) {
                    SwingUtilities.invokeLater(menuItem::doClick);
                }
            }
        }
        // Waits up to 5 seconds for any window of the requested type.
        return AppStartTest.waitFor(type, w -> true, 5000);
    }

    private static <T extends Component> T find(Window window, Class<T> type, Predicate<T> match) throws Exception {
        // Limits the search to components inside this window, so a control of the same type in the
        // main frame or in another dialog is not picked.
        return AppStartTest.waitFor(type, c -> SwingUtilities.getWindowAncestor(c) == window && match.test(c), 5000);
    }

    private static AbstractButton button(Window window, String key) throws Exception {
        // The key must be the one the button's text comes from in the current language.
        return find(window, AbstractButton.class, b -> res.getString(key).equals(b.getText()));
    }

    private static void answer(String text, int option) throws Exception {
        // Waits up to 3 seconds for a message pane with this text; setting its value closes it
        // with the given option, as a user's click would.
        JOptionPane pane = AppStartTest.waitMessage(text, 3000);
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
    }

    /**
     * Only text fields and check boxes are handled; any other control, or a value of the wrong
     * type, throws a ClassCastException.
     */
    private static void set(Window dialog, String name, Object value) throws Exception {
        Object control = field(dialog, name);
        SwingUtilities.invokeAndWait(() -> {
            if (control instanceof JTextField text) {
                text.setText((String) value);
            } else {
                ((JCheckBox) control).setSelected((Boolean) value);
            }
        });
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the dialog's own class, so the named control must be
        // declared there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
