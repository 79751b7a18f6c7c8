/*
 * Holds the values a browser window needs in one mutable object: URL parse parameters, browser
 * instance, video host, operation type, batch video list dialog and extract job. Lombok's @Data
 * supplies the getters, equals, hashCode and toString. The handwritten setters take the place of
 * its void setters and return this, so a caller can fill the object in one chained expression.
 */
package com.obdavex.kedo.gui.frame;

import com.obdavex.client.model.UrlParseParam;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.enums.BrowserOprType;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.kedo.browser.BrowserExtractJob;
import com.obdavex.kedo.gui.dialog.BatchVideoListDialog;

import lombok.Data;

/**
 * The generated equals and hashCode use all six fields, so changing a field after storing the
 * object in a hash set or map changes its hash.
 */
@Data
public class BrowserFrameParam {
    private UrlParseParam urlParseParam;
    private BrowserInstance browserInstance;
    private VideoHostEnum videoHostEnum;
    private BrowserOprType browserOprType;
    private BatchVideoListDialog batchVideoListDialog;
    private BrowserExtractJob browserExtractJob;

    /**
     * None of the setters checks its argument, so any field may be left null.
     */
    public BrowserFrameParam setUrlParseParam(UrlParseParam urlParseParam) {
        this.urlParseParam = urlParseParam;
        return this;
    }

    public BrowserFrameParam setBrowserInstance(BrowserInstance browserInstance) {
        this.browserInstance = browserInstance;
        return this;
    }

    public BrowserFrameParam setVideoHostEnum(VideoHostEnum videoHostEnum) {
        this.videoHostEnum = videoHostEnum;
        return this;
    }

    public BrowserFrameParam setBrowserOprType(BrowserOprType browserOprType) {
        this.browserOprType = browserOprType;
        return this;
    }

    public BrowserFrameParam setBatchVideoListDialog(BatchVideoListDialog batchVideoListDialog) {
        this.batchVideoListDialog = batchVideoListDialog;
        return this;
    }

    public BrowserFrameParam setBrowserExtractJob(BrowserExtractJob browserExtractJob) {
        this.browserExtractJob = browserExtractJob;
        return this;
    }
}
