// Stand-in for JxBrowser's com.teamdev.jxbrowser.dom.Document (embedded Chromium SDK, not available here); wraps an HtmlUnit page.
package com.teamdev.jxbrowser.dom;

import lombok.extern.slf4j.Slf4j;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlPage;

import java.util.Optional;
import java.util.concurrent.Executor;

/**
 * 页面文档
 */
@Slf4j
public final class Document extends Node {

    public Document(HtmlPage page, Executor worker) {
        super(page, worker);
    }

    /**
     * 第一个匹配选择器的元素；没有匹配或选择器无效时为空
     */
    public Optional<Element> findElementByCssSelector(String selector) {
        try {
            DomNode found = node.querySelector(selector);
            return found instanceof DomElement element ? Optional.of(new Element(element, worker)) : Optional.empty();
        } catch (Exception e) {
            log.warn("bad css selector: {}", selector);
            return Optional.empty();
        }
    }
}
