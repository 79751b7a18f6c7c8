/*
 * Drives the app's dialogs through the shared top menu bar the way a user would, with the menu
 * item and message texts taken from the resource bundle for the configured language. The `open`
 * helper finds an item by its localized text, clicks it with `invokeLater` and then polls until a
 * window of the wanted class is showing. `closeMessage` polls for a showing option pane, disposes
 * it and returns its text, so a test can click a button that raises a modal message and still
 * carry on. The tests share `App.config` and the singleton menu bar and `MainWindow`, so each one
 * restores the settings it changes in a `finally` block.
 */
package com.obdavex.kedo.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.HostCookieEntity;
import com.obdavex.client.service.HostCookieService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.extractor.cookie.CookieManagerHelper;
import com.obdavex.kedo.App;
import com.obdavex.kedo.UiConsts;
import com.obdavex.kedo.gui.component.TopMenuBar;
import com.obdavex.kedo.gui.form.MainWindow;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 从菜单打开各对话框，像用户一样操作（需要显示器：xvfb-run）
 */
class MenuDialogsTest {

    /**
     * Loaded once for the whole class; every menu lookup and expected message is compared against
     * this bundle, so the assertions hold under any configured language.
     */
    private static ResourceBundle res;

    @BeforeAll
    static void initMenu() throws Exception {
        // The config has to be in place first, because the bundle's locale is picked by indexing
        // `LocaleEnum.values()` with the config's selected language.
        App.config = ConfigUtil.getInstance();
        res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());
        // The menu is built on the EDT. `init` runs only while `loginMenuItem` is still null, so a
        // menu bar already built earlier in the same JVM is reused and not initialized again.
        SwingUtilities.invokeAndWait(() -> {
            if (TopMenuBar.getInstance().loginMenuItem == null) {
                TopMenuBar.getInstance().init();
            }
        });
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Every window is disposed after each test, so a dialog left over from one test cannot
        // satisfy the next test's `waitWindow` or `closeMessage` polling.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void generalSettingsAreKeptAndABadFolderIsRefused(@TempDir Path saveDir, @TempDir Path tempDir) throws Exception {
        // Snapshots the four settings this test changes; the `finally` block writes them back and
        // saves the file.
        ConfigUtil config = App.config;
        String oldSave = config.getSaveFilePath();
        String oldTemp = config.getTempFileDir();
        int oldMaxTask = config.getDownloadMaxLimitTask();
        boolean oldOneDir = config.isAllDownloadOneDir();
        try {
            SettingDialog dialog = open("generalSettings", SettingDialog.class);
            String missing = saveDir.resolve("missing").toString();
            onEdt(() -> dialog.saveFilePathTextField.setText(missing));
            // The refusal is a modal message, so the click is queued rather than run with
            // `invokeAndWait`, which would not return until the message closed; `closeMessage`
            // closes it from this thread.
            SwingUtilities.invokeLater(dialog.saveButton::doClick);
            assertEquals(res.getString("settingPathNotExist").formatted(res.getString("settingSaveFilePath")), closeMessage());
            // When the folder does not exist, the dialog stays open and the stored save path is
            // left unchanged.
            assertTrue(dialog.isShowing());
            assertEquals(oldSave, config.getSaveFilePath());

            onEdt(() -> {
                dialog.saveFilePathTextField.setText(saveDir.toString());
                dialog.tempFileDirTextField.setText(tempDir.toString());
                // The combo index maps to a concurrency of two to the power of the index: index 4
                // gives 1 << 4 = 16, the count checked below, while the file stores the index
                // itself.
                dialog.maxLimitTaskComboBox.setSelectedIndex(4);
                // The switch is located by its localized checkbox text, not by position, so
                // reordering the switches does not break the test.
                dialog.switches.stream().filter(s -> s.checkBox().getText().equals(res.getString("settingAllDownloadOneDir")))
                        .findFirst().orElseThrow().checkBox().setSelected(!oldOneDir);
                // This click is allowed to run inside `invokeAndWait` because a successful save
                // closes the dialog without raising a modal message.
                dialog.saveButton.doClick();
            });
            assertFalse(dialog.isShowing());
            // 同时下载任务数立即生效
            assertEquals(16, MainWindow.getInstance().getDownloadTaskConcurrentLimit().getMaxCount());
            // 重新读设置文件
            JSONObject saved = JSONUtil.parseObj(FileUtil.readUtf8String(config.getSettingFilePath()));
            // The setting file is parsed again from disk, so these assertions check what was
            // persisted and not only the in-memory config.
            assertEquals(saveDir.toString(), saved.getStr("saveFilePath"));
            assertEquals(tempDir.toString(), saved.getStr("tempFileDir"));
            assertEquals(4, saved.getInt("downloadMaxLimitTask"));
            assertEquals(!oldOneDir, saved.getBool("allDownloadOneDir"));
        } finally {
            config.setSaveFilePath(oldSave);
            config.setTempFileDir(oldTemp);
            config.setDownloadMaxLimitTask(oldMaxTask);
            config.setAllDownloadOneDir(oldOneDir);
            config.save();
            // Restores the live download limit using the same index-to-count rule as the dialog,
            // for example 1 << 3 = 8 for a saved index of 3.
            MainWindow.getInstance().getDownloadTaskConcurrentLimit().refreshMaxCount(1 << oldMaxTask);
        }
    }

    @Test
    void cookieSavedForAHostIsReadBack() throws Exception {
        String cookie = "SESSDATA=abc; bili_jct=xyz";
        try {
            CookieEditorDialog dialog = open("cookieManagement", CookieEditorDialog.class);
            // The cookie is typed into the bilibili editor only; the douyin editor is used
            // afterwards to show that the value did not spread to another host.
            onEdt(() -> editor(dialog, VideoHostEnum.bilibili).cookieTextArea.setText(cookie));
            SwingUtilities.invokeLater(dialog.saveButton::doClick);
            // Saving raises a modal confirmation, so the click is queued and the confirmation is
            // closed here.
            assertEquals(res.getString("cookieSaved"), closeMessage());

            // The saved cookie is checked three ways: through the extractor's helper, through the
            // stored entity for host "bilibili", and through a freshly reopened dialog.
            assertEquals(cookie, CookieManagerHelper.getCookie(VideoHostEnum.bilibili));
            HostCookieEntity entity = HostCookieService.INSTANCE.listAll().stream()
                    .filter(e -> "bilibili".equals(e.getHost())).findFirst().orElseThrow();
            assertEquals(cookie, entity.getContent());
            // Disposing makes the old dialog stop showing, so the next `open` can only match a new
            // instance that loaded its text from storage.
            onEdt(dialog::dispose);

            CookieEditorDialog reopened = open("cookieManagement", CookieEditorDialog.class);
            assertEquals(cookie, editor(reopened, VideoHostEnum.bilibili).cookieTextArea.getText());
            assertEquals("", editor(reopened, VideoHostEnum.douyin).cookieTextArea.getText());
        } finally {
            // Removes the stored bilibili cookie so it does not carry over into later runs.
            HostCookieService.INSTANCE.deleteCookieByHost("bilibili");
        }
    }

    @Test
    void loginAndLogoutFlipTheMenuAndUserInfoShowsTheUser() throws Exception {
        TopMenuBar menuBar = TopMenuBar.getInstance();
        // 程序可能已由别的测试启动：结束时恢复登录，不让后来的启动停在登录框
        String oldToken = App.config.getLoginToken();
        try {
            // Clearing the token and marking the menu as logged out makes the login item open the
            // login dialog when clicked.
            App.config.setLoginToken(null);
            onEdt(menuBar::markLogoutToLogin);

            // The login dialog is modal, so the click is queued and the dialog is found by
            // polling.
            SwingUtilities.invokeLater(menuBar.loginMenuItem::doClick);
            LoginDialog loginDialog = waitWindow(LoginDialog.class);
            onEdt(() -> {
                loginDialog.usernameTextField.setText("alice");
                loginDialog.passwordField.setText("secret");
                loginDialog.loginButton.doClick();
            });
            // Polled because the menu text switches to the localized "logout" only some time after
            // the click returns.
            waitFor(() -> res.getString("logout").equals(menuBar.loginMenuItem.getText()));
            assertTrue(App.config.isLogin());
            assertEquals("alice", JSONUtil.parseObj(App.config.getUserInfo()).getStr("username"));
            assertFalse(loginDialog.isShowing());

            // The user info dialog fills its username label after it opens, so the label is polled
            // rather than read once.
            UserDialog userDialog = open("userInfo", UserDialog.class);
            waitFor(() -> "alice".equals(userDialog.usernameLabel.getText()));
            onEdt(userDialog::dispose);

            // The same menu item now acts as logout; its text flipping back to "login" and
            // `isLogin()` becoming false confirm this.
            SwingUtilities.invokeLater(menuBar.loginMenuItem::doClick);
            waitFor(() -> res.getString("login").equals(menuBar.loginMenuItem.getText()));
            assertFalse(App.config.isLogin());
        } finally {
            App.config.setLoginToken(oldToken);
            App.config.save();
        }
    }

    @Test
    void notifyTestButtonSendsToTheWebhookInTheField() throws Exception {
        // Request bodies arrive on the server's own thread; the queue passes them to the test
        // thread, which waits up to 10 s for the first one.
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 asks the system for any free port; the real port is read back with
        // `getAddress().getPort()` when building the webhook URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            bodies.add(IoUtil.read(ex.getRequestBody(), StandardCharsets.UTF_8));
            // Each request gets a 200 reply with a JSON body whose `errcode` is 0.
            byte[] out = "{\"errcode\":0}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            NotifySettingDialog dialog = open("notificationSettings", NotifySettingDialog.class);
            // A full local URL is typed into the webhook key field, so the test request goes to
            // this server instead of a public endpoint.
            String webhook = "http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/webhook/send?key=k1";
            onEdt(() -> dialog.qiweiKeyTextField.setText(webhook));
            SwingUtilities.invokeLater(dialog.qiweiTestButton::doClick);
            String body = bodies.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            // The request body must be JSON with `msgtype` "text"; after that, the
            // sent-confirmation message is expected.
            assertEquals("text", JSONUtil.parseObj(body).getStr("msgtype"));
            assertEquals(res.getString("notifyTestSent"), closeMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aboutShowsNameAndVersion() throws Exception {
        AboutDialog dialog = open("about", AboutDialog.class);
        // The name label must equal the app name exactly, but the version label only has to
        // contain the version, leaving room for surrounding text; the label text is shown if the
        // check fails.
        assertEquals(UiConsts.APP_NAME, dialog.nameLabel.getText());
        assertTrue(dialog.versionLabel.getText().contains(UiConsts.APP_VERSION), dialog.versionLabel.getText());
    }

    private static SingleCookieEditor editor(CookieEditorDialog dialog, VideoHostEnum host) {
        // Returns the first cookie editor whose host matches; `orElseThrow` fails the test if the
        // dialog has no editor for that host.
        return dialog.multiCookieEditorPanel.getCookieEditors().stream()
                .filter(e -> e.videoHostEnum == host).findFirst().orElseThrow();
    }

    /** 点菜单项（模态对话框会挡住 EDT 上的调用，所以用 invokeLater），等它的对话框出现 */
    private static <T extends Window> T open(String menuKey, Class<T> type) throws Exception {
        JMenuItem item = null;
        TopMenuBar menuBar = TopMenuBar.getInstance();
        // Scans every item of every menu. A later match overwrites an earlier one, and null
        // entries, such as separators, are skipped.
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                if (menu.getItem(j) != null && res.getString(menuKey).equals(menu.getItem(j).getText())) {
                    item = menu.getItem(j);
                }
            }
        }
        // The menu key is used as the failure message when no item carries its localized text.
        assertNotNull(item, menuKey);
        SwingUtilities.invokeLater(item::doClick);
        return waitWindow(type);
    }

    private static <T extends Window> T waitWindow(Class<T> type) throws Exception {
        // Polls at most 200 times with 50 ms pauses, about 10 s, and returns the first showing
        // window of the requested class.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        // `fail` always throws; its generic return type only lets it stand as the return value.
        return fail("no window " + type.getSimpleName());
    }

    /** 等一个提示框出现，返回它的文字并关掉 */
    private static String closeMessage() throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                // Any showing `JDialog` counts as a message box once an option pane is found
                // somewhere inside its content pane.
                if (window instanceof JDialog dialog && window.isShowing()) {
                    JOptionPane pane = find(dialog.getContentPane());
                    if (pane != null) {
                        // Disposing the modal dialog ends its modal loop, letting the queued click
                        // handler that raised it finish; the message is read afterwards from the
                        // pane object.
                        SwingUtilities.invokeAndWait(dialog::dispose);
                        return String.valueOf(pane.getMessage());
                    }
                }
            }
            Thread.sleep(50);
        }
        return fail("no message dialog");
    }

    private static JOptionPane find(Container container) {
        // Searches depth first and returns the first `JOptionPane` found, or null when a subtree
        // has none.
        for (Component component : container.getComponents()) {
            if (component instanceof JOptionPane pane) {
                return pane;
            }
            if (component instanceof Container child && find(child) != null) {
                return find(child);
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times at 50 ms and then asserts the condition once more, so a condition
        // that never becomes true fails the test after about 10 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void onEdt(Runnable runnable) throws Exception {
        // Runs the code on the EDT and blocks until it finishes, so Swing state it changes can be
        // checked right afterwards.
        SwingUtilities.invokeAndWait(runnable);
    }
}
