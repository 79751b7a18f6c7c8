/*
 * Describes one resource found on a web page, with Lombok accessors whose setters return this so
 * calls can be chained.
 */
package com.obdavex.client.model;

import com.obdavex.common.enums.FileTypeEnum;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * 从网页中提取出的一个资源（文本/图片/链接/视频/文件）
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ExtractResourceItemModel {
    private String title;
    /** 文本资源为 "" */
    private String url;
    private FileTypeEnum resourceType;
    /** 文本资源的内容 */
    private String content;
    private String group;
    private Map<String, String> headers;

    /**
     * Sets only title, url and type; content, group and headers stay null until they are set.
     */
    public ExtractResourceItemModel(String title, String url, FileTypeEnum resourceType) {
        this.title = title;
        this.url = url;
        this.resourceType = resourceType;
    }
}
