/*
 * Sites the program handles, each with a display name read through getDesc and a home page read
 * through getMainUrl.
 */
package com.obdavex.common.enums;

import lombok.Getter;

/**
 * 站点。name() 是持久化的键（cookie、历史记录），不要改名。
 */
@Getter
public enum VideoHostEnum {
    douyin("抖音", "https://www.douyin.com/"),
    weibo("微博", "https://weibo.com/"),
    kuaishou("快手", "https://www.kuaishou.com/"),
    bilibili("哔哩哔哩", "https://www.bilibili.com/"),
    youtube("YouTube", "https://www.youtube.com/"),
    /**
     * Shares its home page with the constant above, so mainUrl alone cannot tell the two apart;
     * only the constant and its description differ.
     */
    youtube_batch("YouTube 批量", "https://www.youtube.com/"),
    instagram("Instagram", "https://www.instagram.com/"),
    tiktok("TikTok", "https://www.tiktok.com/"),
    twitter("Twitter", "https://x.com/"),
    bbcnews("BBC News", "https://www.bbc.com/news"),
    xinpianchang("新片场", "https://www.xinpianchang.com/"),
    weixinpub("微信公众号", "https://mp.weixin.qq.com/"),
    haokan("好看视频", "https://haokan.baidu.com/"),
    xiaohongshu("小红书", "https://www.xiaohongshu.com/"),
    youku("优酷", "https://www.youku.com/"),
    jimeng("即梦", "https://jimeng.jianying.com/"),
    doubao("豆包", "https://www.doubao.com/"),
    yuanbao("元宝", "https://yuanbao.tencent.com/"),
    iqiyi("爱奇艺", "https://www.iqiyi.com/"),
    leshi("乐视", "https://www.le.com/"),
    /** 通用提取器：任意 http(s) 页面 */
    GENERIC("通用网页", "");

    private final String desc;
    private final String mainUrl;

    VideoHostEnum(String desc, String mainUrl) {
        this.desc = desc;
        this.mainUrl = mainUrl;
    }
}
