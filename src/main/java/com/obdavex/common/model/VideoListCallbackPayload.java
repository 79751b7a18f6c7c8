package com.obdavex.common.model;

import cn.hutool.json.JSONObject;
import lombok.Data;

/**
 * 外部监控程序 POST 过来的主页列表回调
 */
@Data
public class VideoListCallbackPayload {
    private String taskId;
    /** 回调时间原文 */
    private String callbackTime;
    /** true：有新视频；其他（含 null）视为心跳 */
    private Boolean update;
    /**
     * A plain string, so a site name this program doesn't know still parses.
     */
    private String host;
    /** 监控程序给出的结果说明 */
    private String message;
    private VideoListMonitorUrlParseParam urlParseParam;
    /**
     * 抓取结果，result.videoListItemList 中新视频带 newData=true。
     * 保持原样的 JSON：其中的站点等取值不一定是本程序认识的，由 VideoListCallbackPayloadHelper 宽松地读出条目。
     */
    private JSONObject result;
}
