/*
 * Hands a task to the shared wait executor of GlobalExecutor and logs any Exception it throws, so
 * a failing task is recorded instead of lost silently.
 */
package com.obdavex.kedo.utils;

import com.obdavex.client.component.GlobalExecutor;

import lombok.extern.slf4j.Slf4j;

/**
 * 后台执行，不占用界面线程
 */
@Slf4j
public class BackGroundUtil {

    public static void doBackground(Runnable runnable) {
        GlobalExecutor.getWaitExecutor().execute(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                log.error("background task fail", e);
            }
        });
    }
}
