/*
 * Computes the screen scale against 96 DPI, returning 1.0 without a display.
 */
package com.obdavex.client.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * 界面工具
 */
public class UIUtil {

    /**
     * 屏幕缩放比例（96 DPI 为 1.0）
     */
    public static double getScreenScale() {
        if (GraphicsEnvironment.isHeadless()) {
            return 1.0;
        }
        // Example: 144 DPI gives 144 / 96.0 = 1.5.
        return Toolkit.getDefaultToolkit().getScreenResolution() / 96.0;
    }
}
