package com.obdavex.client.message;

import com.obdavex.client.model.MessageItem;

/**
 * 推送渠道：把一条消息发到某个推送服务
 */
public interface MessageSender {

    /**
     * 发送消息
     *
     * @return 成功 true，失败 false（不抛出受检异常）
     */
    boolean send(MessageItem item);
}
