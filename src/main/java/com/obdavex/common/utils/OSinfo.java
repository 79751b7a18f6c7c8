/*
 * Reads os.name once, lowercased, and answers by substring checks; "mac os x" counts as Mac OS X,
 * a Mac name without "x" as the old Mac OS.
 */
package com.obdavex.common.utils;

/**
 * 操作系统判断（os.name）
 */
public class OSinfo {

    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS.contains("windows");
    }

    /** 旧的 Mac OS（名字里没有 x） */
    public static boolean isMacOS() {
        return OS.contains("mac") && OS.contains("os") && !OS.contains("x");
    }

    public static boolean isMacOSX() {
        return OS.contains("mac") && OS.contains("os") && OS.contains("x");
    }
}
