// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.Bitmap (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui;

import java.awt.image.BufferedImage;

/**
 * 浏览器画面：ARGB 像素，逐行存放
 */
public final class Bitmap {

    private final int[] pixels;
    private final Size size;

    public Bitmap(BufferedImage image) {
        size = new Size(image.getWidth(), image.getHeight());
        pixels = image.getRGB(0, 0, size.width(), size.height(), null, 0, size.width());
    }

    public int[] pixels() {
        return pixels;
    }

    public Size size() {
        return size;
    }
}
