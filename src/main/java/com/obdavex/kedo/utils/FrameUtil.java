/*
 * Gives a window every logo size from UiConsts, so the platform can choose the best fit for title
 * bar and taskbar.
 */
package com.obdavex.kedo.utils;

import com.obdavex.kedo.UiConsts;

import java.awt.Window;
import java.util.List;

/**
 * 窗口图标
 */
public class FrameUtil {

    public static void setFrameIcon(Window window) {
        window.setIconImages(List.of(UiConsts.IMAGE_LOGO_16, UiConsts.IMAGE_LOGO_32, UiConsts.IMAGE_LOGO_64,
                UiConsts.IMAGE_LOGO_128, UiConsts.IMAGE_LOGO_256, UiConsts.IMAGE_LOGO_512));
    }
}
