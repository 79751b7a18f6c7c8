// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.Size (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui;

/**
 * 尺寸（像素）
 */
public record Size(int width, int height) {
}
