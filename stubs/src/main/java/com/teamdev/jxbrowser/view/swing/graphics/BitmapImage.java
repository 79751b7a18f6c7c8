// Stand-in for JxBrowser's com.teamdev.jxbrowser.view.swing.graphics.BitmapImage (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.view.swing.graphics;

import com.teamdev.jxbrowser.ui.Bitmap;

import java.awt.image.BufferedImage;

/**
 * Bitmap 转 AWT 图像
 */
public final class BitmapImage {

    private BitmapImage() {
    }

    public static BufferedImage toToolkit(Bitmap bitmap) {
        int w = bitmap.size().width();
        int h = bitmap.size().height();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, bitmap.pixels(), 0, w);
        return image;
    }
}
