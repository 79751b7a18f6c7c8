/*
 * Download states, each with its display text in desc; since order carries meaning, inserting a
 * constant changes which states precede FINISH.
 */
package com.obdavex.common.enums;

import lombok.Getter;

/**
 * 下载状态。顺序有意义：FINISH 之前的状态都是未完成、可取消的状态。
 */
@Getter
public enum DownloadStatusEnum {
    NONE("等待中"),
    SERVER_PREPARE("准备中"),
    DOWNLOADING("下载中"),
    VIDEO_DOWNLOADING("视频下载中"),
    AUDIO_DOWNLOADING("音频下载中"),
    AV_MERGE("音视频合并中"),
    VIDEO_MERGE("视频合并中"),
    AUDIO_MERGE("音频合并中"),
    RETRY("重试中"),
    /**
     * TEMPSTOP sits just before FINISH, so a paused download still counts as unfinished.
     */
    TEMPSTOP("已暂停"),
    FINISH("已完成"),
    FAIL("失败"),
    CANCEL("已取消"),
    CLOSE("已关闭");

    private final String desc;

    DownloadStatusEnum(String desc) {
        this.desc = desc;
    }
}
