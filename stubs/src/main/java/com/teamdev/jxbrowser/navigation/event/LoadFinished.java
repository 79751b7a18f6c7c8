// Stand-in for JxBrowser's com.teamdev.jxbrowser.navigation.event.LoadFinished (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.navigation.event;

/**
 * 顶层窗口的一次页面加载结束（文档 readyState 为 complete）
 */
public final class LoadFinished {
}
