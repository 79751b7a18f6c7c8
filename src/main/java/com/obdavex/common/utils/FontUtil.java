/*
 * Checks whether a font family is installed by its exact name; a headless environment always
 * reports false without querying any font list.
 */
package com.obdavex.common.utils;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

/**
 * 字体工具
 */
public class FontUtil {

    /** Windows 上同时覆盖韩文和日文假名的字体 */
    public static final String SUPPORT_KOREA_JAPAN_FONT = "Malgun Gothic";

    public static boolean checkFontInstalled(String fontFamily) {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        return Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).contains(fontFamily);
    }
}
