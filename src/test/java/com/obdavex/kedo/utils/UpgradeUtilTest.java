/*
 * Runs UpgradeUtil.checkUpdate against a local JDK HttpServer whose version JSON each test sets,
 * and reads the message dialog it shows back from Swing. Setup points the shared App.config at
 * that server's random port and teardown blanks it, so every test here writes global config. The
 * check runs on a pool thread through CompletableFuture, so the test thread can find the
 * JOptionPane, take its text and dispose it. The last case uses a port with no listener and
 * expects IOException.
 */
package com.obdavex.kedo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.kedo.App;
import com.obdavex.kedo.AppStartTest;
import com.obdavex.kedo.UiConsts;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 检查更新：对着本机的版本文件（较新 / 相同），以及没有服务时抛 IOException（菜单据此显示网络异常）
 */
class UpgradeUtilTest {

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread swaps it between
     * checks.
     */
    private volatile String versionJson;
    private ResourceBundle res;

    @BeforeEach
    void start() throws Exception {
        App.config = ConfigUtil.getInstance();
        // The bundle follows the saved language choice, so expected texts match what the app
        // shows.
        res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());
        // Port 0 lets the OS choose a free port, read back below with getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context path is the base URL set at the end of this method joined with
        // CHECK_VERSION_URL. The length sent is the UTF-8 byte count, which differs from the
        // string length for the Chinese description.
        server.createContext("/update" + UiConsts.CHECK_VERSION_URL, ex -> {
            byte[] out = versionJson.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        App.config.setUpdateBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/update");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        App.config.setUpdateBaseUrl("");
    }

    @Test
    void newerAndSameVersionAreToldToTheUser() throws Exception {
        // A versionIndex of 999 must read as newer than this build. The expected text fills in the
        // new version, the current APP_VERSION and the description, in that order.
        versionJson = "{\"versionIndex\":\"999\",\"version\":\"v9.9.9\",\"description\":\"修复若干问题\"}";
        CompletableFuture<Void> check = CompletableFuture.runAsync(this::checkQuietly);
        String newer = closeMessage();
        assertEquals(res.getString("upgradeNewVersion").formatted("v9.9.9", UiConsts.APP_VERSION, "修复若干问题"), newer);
        // Waiting here surfaces any exception wrapped by checkQuietly and keeps the second check
        // from overlapping the first.
        check.get(10, TimeUnit.SECONDS);

        // The same index and version as the build, with no description, must give the up-to-date
        // message.
        versionJson = "{\"versionIndex\":\"" + UiConsts.APP_VERSION_INDEX + "\",\"version\":\"" + UiConsts.APP_VERSION + "\"}";
        check = CompletableFuture.runAsync(this::checkQuietly);
        assertEquals(res.getString("upgradeLatest").formatted(UiConsts.APP_VERSION), closeMessage());
        check.get(10, TimeUnit.SECONDS);
    }

    @Test
    void noServerIsANetworkError() throws Exception {
        int port;
        // The socket binds port 0 and closes at once, leaving a port that nothing listens on, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        App.config.setUpdateBaseUrl("http://127.0.0.1:" + port + "/update");
        assertThrows(IOException.class, () -> UpgradeUtil.checkUpdate(false));
    }

    private void checkQuietly() {
        try {
            UpgradeUtil.checkUpdate(false);
        } catch (IOException e) {
            // runAsync takes a Runnable, which cannot throw checked exceptions, so the IOException
            // is wrapped and comes out of check.get.
            throw new RuntimeException(e);
        }
    }

    /** 等提示框出现，返回它的文字并关掉（关掉即“否”，不会打开浏览器） */
    private static String closeMessage() throws Exception {
        JOptionPane pane = AppStartTest.waitMessage("", 10000);
        // Swing windows are touched only on the event thread, hence invokeAndWait. The pane object
        // still holds its message after its window is disposed.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return String.valueOf(pane.getMessage());
    }
}
