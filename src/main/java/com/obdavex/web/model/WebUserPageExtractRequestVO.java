/*
 * Starts a user-page or playlist extraction, with the URL, media type, extraction method and an
 * optional item cap.
 */
package com.obdavex.web.model;

import lombok.Data;

/**
 * 网页端个人主页/播放列表提取请求；extractMethod 为 auto/browser/normal
 */
@Data
public class WebUserPageExtractRequestVO {
    private String url;
    private String type;
    private String extractMethod;
    private Integer maxCount;
}
