// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.MouseButton (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui;

/**
 * 鼠标按键
 */
public enum MouseButton {
    PRIMARY, SECONDARY, MIDDLE
}
