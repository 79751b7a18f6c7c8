/*
 * The program's own file helpers: where its temp directory is, and how titles become usable file
 * and directory names.
 */
package com.obdavex.common.utils;

import cn.hutool.core.util.StrUtil;

import java.io.File;

/**
 * 程序自己的文件工具（不是 hutool 的 FileUtil）
 */
public class FileUtil {

    /**
     * 程序的临时目录 ~/.kedou/tmp；启动和退出时删除其中两分钟前的文件
     */
    public static String getProjectTempDir() {
        File dir = new File(System.getProperty("user.home") + File.separator + ".kedou" + File.separator + "tmp");
        cn.hutool.core.io.FileUtil.mkdir(dir);
        return dir.getAbsolutePath();
    }

    /**
     * 把标题变成可用的文件或目录名：去掉各系统不允许的字符、控制字符和首尾的空白与点。
     *
     * @param strict true 时空白也换成下划线
     */
    public static String sanitizeName(String name, boolean strict) {
        // Non-strict, "a/b: c." becomes "a_b_ c"; strict turns the space into one more underscore,
        // giving "a_b__c". An empty result becomes "_".
        String result = StrUtil.nullToEmpty(name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (strict) {
            result = result.replaceAll("\\s+", "_");
        }
        result = StrUtil.strip(result.trim(), ".").trim();
        return result.isEmpty() ? "_" : result;
    }
}
