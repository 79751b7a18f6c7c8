// Stand-in for JxBrowser's com.teamdev.jxbrowser.dom.Element (embedded Chromium SDK, not available here); wraps an HtmlUnit DomElement.
package com.teamdev.jxbrowser.dom;

import org.htmlunit.html.DomElement;

import java.util.concurrent.Executor;

/**
 * DOM 元素
 */
public final class Element extends Node {

    public Element(DomElement element, Executor worker) {
        super(element, worker);
    }

    /**
     * 属性值；没有该属性时为空串
     */
    public String attributeValue(String name) {
        return ((DomElement) node).getAttribute(name);
    }

    public String textContent() {
        return node.getTextContent();
    }
}
