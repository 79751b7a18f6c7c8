/*
 * Holds the mutable state of one download task. The main table shows its fields and keeps the
 * object itself in one column.
 */
package com.obdavex.client.model;

import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.VideoInfo;

import java.io.File;
import java.util.Date;

import lombok.Data;

/**
 * 主界面下载列表的一个下载任务。
 */
@Data
public class DownloaderItem {

    /** 主界面下载表格中存放 DownloaderItem 本身的列 */
    public static final int SELF_INDEX = 7;

    /**
     * The channel-item set is keyed by this id and ignores items whose id is null.
     */
    private Integer id;
    private String title;
    private VideoInfo videoInfo;
    private File file;
    private String size;
    /** 进度文字 */
    private String downloadProcess;
    private DownloadStatusEnum downloadStatusEnum;
    private String errorMessage;
    private Date createTime;
}
