/*
 * Holds one process-wide CmdExecutor in a volatile field, so a value set on one thread is seen by
 * all. getCmdExecutor fails fast until a non-null executor is set.
 */
package com.obdavex.extractor.extract;

/**
 * 全局的命令执行器，启动时由 Init 设置
 */
public class ExtractorHelper {

    private static volatile CmdExecutor cmdExecutor;

    private ExtractorHelper() {
    }

    public static void setCmdExecutor(CmdExecutor executor) {
        cmdExecutor = executor;
    }

    public static CmdExecutor getCmdExecutor() {
        if (cmdExecutor == null) {
            throw new IllegalStateException("命令执行器未设置");
        }
        return cmdExecutor;
    }
}
