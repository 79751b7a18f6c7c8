/*
 * Validates a user-chosen save or temp path by rejecting reserved characters and misplaced colons.
 */
package com.obdavex.common.utils;

import cn.hutool.core.util.StrUtil;

/**
 * 检查用户选择的路径
 */
public class MyPathUtil {

    /**
     * 保存路径：不能含 * ? " < > | 和控制字符，冒号只能是 Windows 盘符后的那个
     */
    public static boolean isValidPath(String path) {
        if (StrUtil.isBlank(path) || path.matches(".*[*?\"<>|\\p{Cntrl}].*")) {
            return false;
        }
        int colon = path.lastIndexOf(':');
        // Only a drive colon passes: C:\v is valid, C:\a:b has its last colon at index 4 and
        // fails, /home/v has none and passes.
        return colon < 0 || (colon == 1 && Character.isLetter(path.charAt(0)));
    }

    /**
     * 临时路径还会写进 ffmpeg 的 concat 列表（file '...'），所以也不能含单引号
     */
    public static boolean isTempValidPath(String path) {
        return isValidPath(path) && !path.contains("'");
    }
}
