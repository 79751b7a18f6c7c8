/*
 * Runs a command line through hutool's RuntimeUtil, waits for it to end and returns its output.
 */
package com.obdavex.common.utils;

import cn.hutool.core.util.RuntimeUtil;

/**
 * 执行系统命令
 */
public class ProcessUtil {

    /**
     * 执行命令行并等待结束，返回它的输出
     */
    public static String exec(String commandLine) {
        return RuntimeUtil.execForStr(commandLine);
    }
}
