// Stand-in for JxBrowser's com.teamdev.jxbrowser.frame.Frame (embedded Chromium SDK, not available here).
// The document and its scripts are HtmlUnit's (Rhino-based) page.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import lombok.extern.slf4j.Slf4j;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.NativeArray;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.HtmlUnitScriptable;
import org.htmlunit.javascript.JavaScriptEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;

/**
 * 一个页面框架（这里只有主框架）
 */
@Slf4j
public final class Frame {

    private final HtmlPage page;
    private final Executor worker;

    public Frame(HtmlPage page, Executor worker) {
        this.page = page;
        this.worker = worker;
    }

    /**
     * 当前 DOM 序列化后的 HTML
     */
    public String html() {
        Object html = executeJavaScript("document.documentElement ? document.documentElement.outerHTML : ''");
        return html instanceof String s ? s : page.asXml();
    }

    public Optional<Document> document() {
        return Optional.of(new Document(page, worker));
    }

    /**
     * 在页面里执行脚本，返回脚本的值：字符串、Double、Boolean、元素、数组（List）；undefined、null 或脚本出错时为 null
     */
    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String javaScript) {
        // 浏览器已关闭
        if (!(page.getWebClient().getJavaScriptEngine() instanceof JavaScriptEngine engine) || engine.getContextFactory() == null) {
            return null;
        }
        try {
            Object result = page.executeJavaScript(javaScript).getJavaScriptResult();
            // 转换对象时可能要调用脚本（toString），需要在 HtmlUnit 的脚本上下文里进行
            return (T) engine.getContextFactory().call(cx -> toJava(result));
        } catch (Exception e) {
            log.warn("script failed: {}", e.getMessage());
            return null;
        }
    }

    private Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof CharSequence || value instanceof Boolean) {
            return value instanceof CharSequence ? value.toString() : value;
        }
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value instanceof HtmlUnitScriptable scriptable && scriptable.getDomNodeOrNull() instanceof DomElement element) {
            return new Element(element, worker);
        }
        if (value instanceof NativeArray array) {
            List<Object> list = new ArrayList<>();
            for (Object item : array) {
                list.add(toJava(item));
            }
            return list;
        }
        // Any other script value, such as a plain object or a function, comes back as its string
        // form here, whereas JxBrowser hands back a JsObject for it.
        return Context.toString(value);
    }
}
