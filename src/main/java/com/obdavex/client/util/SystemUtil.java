/*
 * Desktop helpers: detecting macOS through either of two OSinfo checks, and opening a file or
 * folder with the system's default program.
 */
package com.obdavex.client.util;

import com.obdavex.common.utils.OSinfo;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * 系统相关工具
 */
public class SystemUtil {

    public static boolean isMacOs() {
        return OSinfo.isMacOS() || OSinfo.isMacOSX();
    }

    /**
     * 用系统默认程序打开文件或文件夹；桌面不支持时在 Linux 上改用 xdg-open
     */
    public static void openWindowsFile(File file) throws IOException {
        if (!file.exists()) {
            throw new IOException("文件不存在: " + file.getAbsolutePath());
        }
        // The desktop API is preferred whenever it reports OPEN support, on any system.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file);
        } else if (!OSinfo.isWindows() && !isMacOs()) {
            new ProcessBuilder("xdg-open", file.getAbsolutePath()).start();
        } else {
            throw new IOException("当前系统不支持打开文件: " + file.getAbsolutePath());
        }
    }
}
