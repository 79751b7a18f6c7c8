// Stand-in for JxBrowser's com.teamdev.jxbrowser.event.Observer (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.event;

/**
 * 事件观察者
 */
@FunctionalInterface
public interface Observer<E> {
    void on(E event);
}
