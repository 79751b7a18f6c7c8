// Stand-in for JxBrowser's com.teamdev.jxbrowser.view.swing.BrowserView (embedded Chromium SDK, not available here).
// There is no layout engine: the panel shows the loaded page's HTML in a read-only Swing JEditorPane
// (scripts, styles and embedded media taken out), refreshed after each load.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import lombok.extern.slf4j.Slf4j;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;

/**
 * 显示浏览器当前页面的面板
 */
@Slf4j
public final class BrowserView extends JPanel {

    private final Browser browser;
    private final JEditorPane pane = new JEditorPane();

    private BrowserView(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        pane.setEditable(false);
        pane.setContentType("text/html");
        add(new JScrollPane(pane), BorderLayout.CENTER);
        display(simplify(browser.mainFrame().map(Frame::html).orElse("")));
        // Refreshes only when a load finishes, so later page changes stay unseen, unlike
        // JxBrowser's view, which repaints live.
        browser.navigation().on(LoadFinished.class, event -> {
            String html = simplify(browser.mainFrame().map(Frame::html).orElse(""));
            SwingUtilities.invokeLater(() -> display(html));
        });
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    public Browser getBrowser() {
        return browser;
    }

    private void display(String html) {
        try {
            pane.setText(html);
            pane.setCaretPosition(0);
        } catch (Exception e) {
            log.debug("page not shown", e);
        }
    }

    /**
     * 去掉 Swing 的 HTML 3.2 显示不了或会自己去下载的部分
     */
    private static String simplify(String html) {
        Document doc = Jsoup.parse(html);
        doc.select("script, style, link, meta, noscript, iframe, img, video, audio, source, svg, canvas, object, embed").remove();
        return doc.outerHtml();
    }
}
