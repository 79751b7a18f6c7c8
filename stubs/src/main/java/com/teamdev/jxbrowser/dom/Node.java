// Stand-in for JxBrowser's com.teamdev.jxbrowser.dom.Node (embedded Chromium SDK, not available here); wraps an HtmlUnit DomNode.
package com.teamdev.jxbrowser.dom;

import lombok.extern.slf4j.Slf4j;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * DOM 节点
 */
@Slf4j
public class Node {

    protected final DomNode node;
    protected final Executor worker;

    public Node(DomNode node, Executor worker) {
        this.node = node;
        this.worker = worker;
    }

    /**
     * 异步点击（触发页面的 click 处理、链接跳转、表单提交）
     */
    public void click() {
        if (!(node instanceof DomElement element)) {
            return;
        }
        try {
            worker.execute(() -> {
                try {
                    element.click();
                } catch (Exception e) {
                    log.warn("click failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            log.debug("browser closed, click dropped");
        }
    }
}
