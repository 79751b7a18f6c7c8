package com.obdavex.common.enums;

/**
 * 内置浏览器窗口的用途
 */
public enum BrowserOprType {
    /** 打开站点主页登录，关闭时保存 cookie */
    get_page,
    /** 媒体嗅探 */
    video_sniff,
    /** 通过过滤器抓取批量列表 */
    list_sniff,
    /** 页面资源提取 */
    extract_page_resource,
    /** 浏览器驱动的视频解析 */
    video_extract,
    /** 整站下载 */
    download_site
}
