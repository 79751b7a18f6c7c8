/*
 * Starts the whole program for tests in two ways. runProbe launches Probe.main in a child JVM
 * whose user.home is a temp folder, so the settings file and the process exit stay apart from the
 * test JVM, and the test checks the marker lines it prints. startApp starts App once inside the
 * test JVM with settings that skip the start dialogs. Probe answers dialogs from a daemon watcher
 * thread, checks the monitor port and the temp cleanup, and reports from a shutdown hook. waitFor
 * and collect search showing Swing windows for components, polling until a time limit.
 */
package com.obdavex.kedo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.kedo.gui.component.TopMenuBar;
import com.obdavex.kedo.gui.form.MainWindow;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start, run as the program runs (App in its own JVM, because refusing the disclaimer and shutdown end the
 * process). The static helpers start App once in the test JVM for the main-window tests and find its dialogs.
 */
public class AppStartTest {

    /**
     * A fresh folder for each test, used as the child JVM's user.home, so settings go to
     * home/.kedou/setting.json.
     */
    @TempDir
    File home;

    /**
     * First start: save-folder warning, login dialog, disclaimer agreed and kept; the monitor server runs;
     * shutdown stops it and clears old temp files.
     */
    @Test
    void startAgreeAndShutdown() throws Exception {
        int port;
        // A free port is found by binding port 0 and closing the socket again; the monitor server
        // is told to use it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // a folder that can't be made (under a file): missing ones are made at load
        FileUtil.writeUtf8String(new JSONObject().set("saveFilePath", new File(FileUtil.touch(home, "file"), "missing").getPath())
                .set("videoListMonitorServerEnabled", true).set("videoListMonitorServerPort", port).set("autoCheckUpdate", false).toString(),
                new File(home, ".kedou/setting.json"));
        // In agree mode the watcher dismisses login and the warning and clicks agree, then
        // shutdown runs.
        String out = runProbe(home, "agree");
        assertTrue(out.contains("WARNING 文件保存路径不存在"), out);
        assertTrue(out.contains("LOGIN") && out.contains("DISCLAIMER"), out);
        assertTrue(out.contains("STARTED true"), out);
        assertTrue(out.contains("AGREED") && out.contains("MONITOR_UP"), out);
        // Both lines come from Probe's shutdown hook: shutdown must have stopped the monitor and
        // deleted the 10-minute-old temp file before the JVM ended.
        assertTrue(out.contains("MONITOR_DOWN") && out.contains("OLD_TEMP_GONE true"), out);
        // The agreement is kept in the settings file.
        assertTrue(JSONUtil.parseObj(FileUtil.readUtf8String(new File(home, ".kedou/setting.json"))).getBool("agree"));
    }

    @Test
    void refusingTheDisclaimerExits() throws Exception {
        // With no settings file the disclaimer shows and is refused; the process still has to exit
        // with 0, and AGREED never prints.
        String out = runProbe(home, "refuse");
        assertTrue(out.contains("DISCLAIMER"), out);
        assertFalse(out.contains("AGREED"), out);
    }

    /**
     * The auto update check asks the update server of the settings (here on 127.0.0.1) at start, and tells of a newer version.
     */
    @Test
    void autoUpdateCheckAsksTheLocalServerAtStart() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path is the update base path plus UiConsts.CHECK_VERSION_URL, matching updateBaseUrl
        // below; the reply offers versionIndex 999 and v9.9.9.
        server.createContext("/update" + UiConsts.CHECK_VERSION_URL, ex -> {
            byte[] out = "{\"versionIndex\":\"999\",\"version\":\"v9.9.9\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            // Already logged in and agreed, so the first message shown should be the update
            // notice.
            FileUtil.writeUtf8String(new JSONObject().set("loginToken", "test-token").set("agree", true).set("saveFilePath", home.getPath())
                    .set("updateBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/update").toString(),
                    new File(home, ".kedou/setting.json"));
            String out = runProbe(home, "update");
            assertTrue(out.contains("UPDATE_ASKED") && out.contains("v9.9.9"), out);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Runs Probe in a new JVM with user.home set to the given folder; returns its output (exit code 0 expected).
     */
    public static String runProbe(File userHome, String mode) throws Exception {
        // the JUnit console launcher loads the tests through a class loader of its own
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        // Adds the URLs of the loading URLClassLoader to the class path, so the child JVM finds
        // the test classes too.
        if (AppStartTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath.append(File.pathSeparator).append(new File(url.toURI()).getPath());
            }
        }
        // Uses the same java binary as the test JVM; user.home points at the temp folder, and
        // UTF-8 output keeps the Chinese marker text intact.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + userHome.getAbsolutePath(), "-Dsun.stdout.encoding=UTF-8", "-Dfile.encoding=UTF-8", "-cp", classPath.toString(),
                Probe.class.getName(), mode).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        // Output is read on its own thread, so the child cannot block on a full pipe while waitFor
        // waits.
        Thread reader = new Thread(() -> {
            try {
                out.append(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception ignore) {
                // process gone
            }
        });
        reader.start();
        // 60 s limit; a child that hangs is killed and the test fails.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("probe did not end");
        }
        // The reader gets up to 5 s to finish after the process exits.
        reader.join(5000);
        assertEquals(0, process.exitValue(), out.toString());
        return out.toString();
    }

    /**
     * Starts the program once in this JVM: logged in, disclaimer agreed, save folder present (no start dialogs).
     */
    public static synchronized void startApp() throws Exception {
        // Once started, later calls return at once, so tests share one main window; synchronized
        // keeps two callers from starting it twice.
        if (App.mainFrame != null) {
            return;
        }
        App.config = ConfigUtil.getInstance();
        App.config.setLoginToken("test-token");
        App.config.setAgree();
        // no update check against the real update servers from the tests
        App.config.setAutoCheckUpdate(false);
        // Saved, so the values are also in the settings file when main runs.
        App.config.save();
        // The save folder is made, so no missing-folder warning shows.
        FileUtil.mkdir(App.config.getSaveFilePath());
        App.main(new String[0]);
    }

    /**
     * Waits for a showing component of the given type that matches, in any window.
     */
    public static <T extends Component> T waitFor(Class<T> type, Predicate<T> match, long millis) throws Exception {
        // Polls every 100 ms until the deadline, then throws AssertionError.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            List<T> found = new ArrayList<>();
            // The search runs on the event thread, where Swing components are read.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing()) {
                        collect(window, type, match, found);
                    }
                }
            });
            if (!found.isEmpty()) {
                // The first match in window order wins.
                return found.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not shown: " + type.getSimpleName());
    }

    public static JOptionPane waitMessage(String text, long millis) throws Exception {
        // String.valueOf lets a message that is not a String be matched by its text.
        return waitFor(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text), millis);
    }

    public static AbstractButton waitButton(String text, long millis) throws Exception {
        return waitFor(AbstractButton.class, b -> text.equals(b.getText()), millis);
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> match, List<T> found) {
        // A component is taken only if it is showing; its children are searched in either case,
        // depth first.
        if (type.isInstance(c) && c.isShowing() && match.test(type.cast(c))) {
            found.add(type.cast(c));
        }
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, match, found);
            }
        }
    }

    /**
     * The program in a JVM of its own. Modes: agree / refuse (answer the start dialogs, then shut down),
     * rows (print the download table after the start and stop), update (print the first message shown after the start and stop).
     */
    public static class Probe {

        /**
         * rows and update modes halt the JVM themselves; the other modes must end through
         * Init.shutdown, or else System.exit(3) after 30 s fails runProbe's exit-code check.
         */
        public static void main(String[] args) throws Exception {
            String mode = args[0];
            if ("rows".equals(mode)) {
                App.main(new String[0]);
                SwingUtilities.invokeAndWait(() -> {
                    MainWindowTable table = MainWindowTable.getINSTANCE();
                    for (int i = 0; i < table.getTableModel().getRowCount(); i++) {
                        DownloaderItem item = table.getItem(i);
                        say("ROW " + item.getTitle() + "|" + item.getDownloadStatusEnum().getDesc());
                    }
                });
                // halt ends at once with code 0 and skips shutdown hooks.
                Runtime.getRuntime().halt(0);
            }
            if ("update".equals(mode)) {
                App.main(new String[0]);
                try {
                    say("UPDATE_ASKED " + waitFor(JOptionPane.class, p -> true, 20_000).getMessage());
                } finally {
                    // halt in finally ends with 0 even when no message appeared; the missing
                    // UPDATE_ASKED line then fails the test.
                    Runtime.getRuntime().halt(0);
                }
            }
            // A daemon thread, so the watcher does not keep the JVM alive.
            Thread watcher = new Thread(() -> answerDialogs("agree".equals(mode)));
            watcher.setDaemon(true);
            watcher.start();
            App.main(new String[0]);
            // Prints true only when the main frame is visible, with the TopMenuBar instance as
            // menu bar and MainWindow's content pane.
            say("STARTED " + (App.mainFrame.isVisible() && App.mainFrame.getJMenuBar() == TopMenuBar.getInstance()
                    && App.mainFrame.getContentPane() == MainWindow.getInstance().getContentPane()));
            long end = System.currentTimeMillis() + 20_000;
            // Waits up to 20 s for the agreement; AGREED prints after the wait even on timeout, so
            // the test also checks the saved setting.
            while (!App.config.getAgree() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            say("AGREED");
            int port = App.config.getVideoListMonitorServerPort();
            // Connecting succeeds only if the monitor server listens on its port; a refused
            // connection throws and ends main with an error.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                say("MONITOR_UP");
            }
            // A temp file dated 10 minutes back (600,000 ms), for shutdown's cleanup of old temp
            // files.
            File old = FileUtil.touch(new File(com.obdavex.common.utils.FileUtil.getProjectTempDir(), "old.tmp"));
            assertTrue(old.setLastModified(System.currentTimeMillis() - 600_000));
            // The hook runs as the JVM exits and reports whether the monitor port still accepts
            // connections and whether the old file is gone.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    say("MONITOR_STILL_UP");
                } catch (Exception e) {
                    say("MONITOR_DOWN");
                }
                say("OLD_TEMP_GONE " + !old.exists());
            }));
            // Shutdown runs on the event thread; it has to end the JVM within the 30 s sleep, or
            // the exit code becomes 3.
            SwingUtilities.invokeLater(Init::shutdown);
            Thread.sleep(30_000);
            System.exit(3);
        }

        private static void answerDialogs(boolean agree) {
            // Names already handled, so each dialog is answered once.
            Set<String> seen = new HashSet<>();
            while (true) {
                for (Window window : Window.getWindows()) {
                    String name = window.getClass().getSimpleName();
                    // Windows are recognised by simple class name; the login dialog is just
                    // closed.
                    if (window.isShowing() && name.equals("LoginDialog") && seen.add(name)) {
                        say("LOGIN");
                        SwingUtilities.invokeLater(window::dispose);
                    }
                    if (window.isShowing() && name.equals("LawHtmlViewer") && seen.add(name)) {
                        say("DISCLAIMER");
                        List<AbstractButton> buttons = new ArrayList<>();
                        // The button text depends on the mode: "同意" to agree, "不同意" to refuse.
                        collect(window, AbstractButton.class, b -> b.getText().equals(agree ? "同意" : "不同意"), buttons);
                        SwingUtilities.invokeLater(buttons.get(0)::doClick);
                    }
                }
                // A JOptionPane inside the main frame's layered pane is taken as the save-folder
                // warning, and it is answered with OK once.
                if (App.mainFrame != null && !seen.contains("WARNING")) {
                    List<JOptionPane> panes = new ArrayList<>();
                    collect(App.mainFrame.getLayeredPane(), JOptionPane.class, p -> true, panes);
                    if (!panes.isEmpty()) {
                        seen.add("WARNING");
                        say("WARNING " + panes.get(0).getMessage());
                        SwingUtilities.invokeLater(() -> panes.get(0).setValue(JOptionPane.OK_OPTION));
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * synchronized and flushed, so lines from the watcher, main and hook threads don't
         * interleave and reach the parent even before a halt.
         */
        private static synchronized void say(String line) {
            System.out.println(line);
            System.out.flush();
        }
    }
}
