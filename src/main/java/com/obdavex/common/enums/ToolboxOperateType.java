/*
 * Names the ffmpeg operations the toolbox can run; the constants carry no data.
 */
package com.obdavex.common.enums;

/**
 * 工具箱里的 ffmpeg 操作
 */
public enum ToolboxOperateType {
    AV_MERGE,
    TS_MERGE,
    FILE_MERGE,
    EXTRACT_AUDIO,
    AV_SPLIT,
    VIDEO_TRANSCODE,
    AUDIO_TRANSCODE,
    VIDEO_TO_H264,
    VIDEO_TO_H265
}
