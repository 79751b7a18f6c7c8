// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.Point (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui;

/**
 * 浏览器画面上的一个点（像素）
 */
public record Point(int x, int y) {

    public static Point of(int x, int y) {
        return new Point(x, y);
    }
}
