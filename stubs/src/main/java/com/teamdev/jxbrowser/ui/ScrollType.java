// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.ScrollType (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui;

/**
 * 滚轮滚动的单位
 */
public enum ScrollType {
    UNIT_SCROLL
}
