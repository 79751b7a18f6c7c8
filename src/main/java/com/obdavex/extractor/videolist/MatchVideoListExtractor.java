/*
 * Pairs the HTTP and browser list extractors found for one link; Lombok generates the accessors
 * and both constructors.
 */
package com.obdavex.extractor.videolist;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个链接匹配到的列表提取器：普通（HTTP）的和浏览器抓取的，都为 null 表示不支持
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MatchVideoListExtractor {
    private VideoListExtractor normalExtractor;
    private VideoListExtractor browserExtractor;
}
