/*
 * Input to downloadSite: page URL, target folder, and one switch per resource kind; all switches
 * default to false, which saves the page alone.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 整站下载参数
 */
@Data
@Accessors(chain = true)
public class DownloadSiteParam {
    private String url;
    private String savePath;
    private boolean downloadImage;
    private boolean downloadJs;
    private boolean downloadCss;
}
