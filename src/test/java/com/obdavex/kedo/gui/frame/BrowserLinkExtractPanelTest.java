package com.obdavex.kedo.gui.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.util.ReflectUtil;

import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.browser.model.GetRequest;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BrowserLinkExtractPanelTest {

    @Test
    void readLinksReturnsThePagesResolvedLinks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list/", exchange -> {
            byte[] body = ("<html><body><a href='/top'>top</a><div id='area'>"
                    + "<a href='v/1'>1</a><a href='v/1'>1 again</a><a href='http://example.com/x'>x</a>"
                    + "<a href='javascript:void(0)'>js</a><a href='mailto:a@b.c'>mail</a></div>"
                    + "<script>var a = document.createElement('a'); a.href = 'v/2'; a.textContent = '2';"
                    + "document.getElementById('area').appendChild(a);</script></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        BrowserInstance instance = BrowserHelper.getBrowserInstance("test");
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            BrowserLinkExtractPanel panel = new BrowserLinkExtractPanel(instance);
            instance.getPage(new GetRequest().setUrl(base + "/list/page.html"));
            Method readLinks = BrowserLinkExtractPanel.class.getDeclaredMethod("readLinks", String.class);
            readLinks.setAccessible(true);

            assertEquals(base + "/top\n" + base + "/list/v/1\nhttp://example.com/x\n" + base + "/list/v/2",
                    readLinks.invoke(panel, ""));
            assertEquals(base + "/list/v/1\nhttp://example.com/x\n" + base + "/list/v/2",
                    readLinks.invoke(panel, "#area"));
            assertEquals("__AREA_MISSING__", readLinks.invoke(panel, "#nothing"));
        } finally {
            instance.close();
            server.stop(0);
        }
    }

    @Test
    void siteSelectionHiddenByTheFilterIsKept() throws Exception {
        BrowserInstance instance = BrowserHelper.getBrowserInstance("test");
        try {
            SwingUtilities.invokeAndWait(() -> {
                BrowserLinkExtractPanel panel = new BrowserLinkExtractPanel(instance);
                JList<?> sites = (JList<?>) ReflectUtil.getFieldValue(panel, "siteList");
                JTextField filter = (JTextField) ReflectUtil.getFieldValue(panel, "siteFilterField");
                sites.setSelectedIndex(0);
                Object site = sites.getSelectedValue();
                filter.setText("no such site");
                // still filtered by while hidden, and shown selected again once the filter is cleared
                assertEquals(Set.of(site), ReflectUtil.invoke(panel, "selectedHosts"));
                filter.setText("");
                assertEquals(List.of(site), sites.getSelectedValuesList());
            });
        } finally {
            instance.close();
        }
    }
}
