package com.obdavex.kedo.gui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obdavex.client.model.MainWindowTable;
import com.obdavex.kedo.App;
import com.obdavex.kedo.AppStartTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
}
