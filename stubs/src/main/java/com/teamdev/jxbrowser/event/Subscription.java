// Stand-in for JxBrowser's com.teamdev.jxbrowser.event.Subscription (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.event;

/**
 * 一次 on(..) 注册；unsubscribe 取消
 */
@FunctionalInterface
public interface Subscription {
    void unsubscribe();
}
