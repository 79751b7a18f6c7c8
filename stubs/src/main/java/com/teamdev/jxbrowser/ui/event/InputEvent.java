// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.InputEvent (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

/**
 * 发给 Browser.dispatch 的输入事件
 */
public abstract class InputEvent {
}
