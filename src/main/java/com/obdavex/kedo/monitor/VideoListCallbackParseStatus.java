package com.obdavex.kedo.monitor;

/**
 * 解析程序回调记录的本地处理状态。
 */
public enum VideoListCallbackParseStatus {
    /** 已收到回调，尚未处理 */
    RECEIVED,
    /** 正在解析下载 */
    PARSING,
    /** 已交给解析任务 */
    SUCCESS,
    /** 解析下载失败 */
    FAILED,
    SKIPPED
}
