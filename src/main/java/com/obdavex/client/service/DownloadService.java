/*
 * Runs link parsing through the extractor registry. extractVideo finds the matching extractor,
 * fills a VideoInfo, and records the start time, end time and result in parse history whether it
 * succeeds or fails. The list methods build a VideoList and let a list extractor append pages to
 * it. The singleton holds no state of its own.
 */
package com.obdavex.client.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.exceptions.HostNotSupportException;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoList;
import com.obdavex.extractor.extract.DownloadExtractor;
import com.obdavex.extractor.extract.ExtractorManager;
import com.obdavex.extractor.videolist.VideoListExtractor;

import java.util.ArrayList;

/**
 * 解析：单个视频与主页/列表，交给 extractor 里匹配的提取器；单个视频的解析写一条解析历史。
 */
public class DownloadService {

    private static final DownloadService INSTANCE = new DownloadService();

    private DownloadService() {
    }

    public static DownloadService getInstance() {
        return INSTANCE;
    }

    /**
     * Wraps a bare URL in default options, so no history id, new title or author is applied.
     */
    public VideoInfo extractVideo(String url) throws Exception {
        return extractVideo(new UrlParseParam().setUrl(url));
    }

    /**
     * 解析一个链接。没有提取器的链接抛 HostNotSupportException，页面里没有媒体抛 IllegalArgumentException。
     * 开始、结束时间与结果写进解析历史（param.parseHistoryId 有值时更新那一条）；结果也放进 param.videoInfo。
     */
    public VideoInfo extractVideo(UrlParseParam param) throws Exception {
        String url = StrUtil.trim(param.getUrl());
        // getById returns the stored record itself, so the setters below change it in memory
        // before save replaces it; an id with no record falls back to a new record.
        ParseHistoryEntity history = param.getParseHistoryId() == null ? null : ParseHistoryService.getINSTANCE().getById(param.getParseHistoryId());
        if (history == null) {
            history = new ParseHistoryEntity();
        }
        history.setVideoUrl(url);
        history.setParseStartTime(DateUtil.now());
        // The end time is cleared so a re-parsed record shows no end time until the finally block
        // sets it again.
        history.setParseEndTime(null);
        DownloadExtractor extractor = ExtractorManager.getExtractor(url);
        try {
            // Throwing inside try, rather than before it, lets the catch and finally blocks record
            // the failure in history.
            if (extractor == null) {
                throw new HostNotSupportException("不支持的链接：" + url);
            }
            history.setSiteName(extractor.getVideoHostEnum().getDesc());
            VideoInfo videoInfo = new VideoInfo().setUrl(url).setAuthor(param.getAuthor());
            extractor.extract(videoInfo);
            if (!videoInfo.hasItem()) {
                throw new IllegalArgumentException("页面中没有找到视频：" + url);
            }
            // A non-blank new title replaces the extracted title after extraction, so both the
            // history record and the returned result carry it.
            if (StrUtil.isNotBlank(param.getNewTitle())) {
                videoInfo.setTitle(param.getNewTitle());
            }
            history.setVid(videoInfo.getVid());
            history.setTitle(videoInfo.getTitle());
            history.setAuthor(videoInfo.getAuthor());
            history.setParseResult("成功");
            param.setVideoInfo(videoInfo);
            return videoInfo;
        } catch (Exception e) {
            // When the exception has a blank message, its simple class name is stored instead.
            history.setParseResult("失败：" + StrUtil.blankToDefault(e.getMessage(), e.getClass().getSimpleName()));
            throw e;
        } finally {
            // Saving in finally writes the record on success and on failure alike, and gives a new
            // record its id.
            history.setParseEndTime(DateUtil.now());
            ParseHistoryService.getINSTANCE().save(history);
        }
    }

    /**
     * 主页/列表的第一页；没有任何条目也没有下一页时返回 null
     */
    public VideoList extractVideoList(UrlParseParam param, VideoListExtractor extractor) throws Exception {
        if (extractor == null) {
            throw new UnsupportedOperationException("不支持的主页/播放列表链接");
        }
        String url = StrUtil.trim(param.getUrl());
        VideoHostEnum host = extractor.getVideoHostEnum();
        // A maxCount of zero or less becomes Integer.MAX_VALUE, which means no limit; the list
        // starts at cursor "0" with hasMore true before the first fetch.
        VideoList videoList = new VideoList()
                .setUrl(url)
                .setVideoHostEnum(host)
                .setMaxCount(param.getMaxCount() > 0 ? param.getMaxCount() : Integer.MAX_VALUE)
                .setStartCursor("0")
                .setHasMore(true)
                .setVideoListItemList(new ArrayList<>());
        videoList.setId(extractor.extractId(url));
        extractor.extractMoreVideoList(videoList);
        // Null is returned only when no items came back and hasMore is not TRUE; a null hasMore
        // counts as no next page.
        if (CollUtil.isEmpty(videoList.getVideoListItemList()) && !Boolean.TRUE.equals(videoList.getHasMore())) {
            return null;
        }
        return videoList;
    }

    /**
     * 下一页追加到 videoList（videoList.page 有内容时解析这段浏览器抓到的响应体）
     */
    public void extractMoreVideoList(VideoList videoList, VideoListExtractor extractor) throws Exception {
        // A missing item list is created first, so the extractor has a list to append to.
        if (videoList.getVideoListItemList() == null) {
            videoList.setVideoListItemList(new ArrayList<>());
        }
        extractor.extractMoreVideoList(videoList);
    }
}
