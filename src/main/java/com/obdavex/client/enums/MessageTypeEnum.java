package com.obdavex.client.enums;

/**
 * 推送消息类型
 */
public enum MessageTypeEnum {
    /** 测试发送 */
    test,
    /** 下载完成 */
    download
}
