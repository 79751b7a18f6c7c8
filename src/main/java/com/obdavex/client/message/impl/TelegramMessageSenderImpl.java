/*
 * Sends the title-and-content text to one chat through the Telegram Bot API sendMessage method,
 * with the bot token in the URL path. A reply with ok set to true counts as success.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import lombok.extern.slf4j.Slf4j;

/**
 * Telegram Bot API：POST https://api.telegram.org/bot{token}/sendMessage  JSON {"chat_id","text"}，返回 ok=true 为成功
 */
@Slf4j
public class TelegramMessageSenderImpl implements MessageSender {

    private final String token;
    private final String chatId;

    /**
     * Both values are trimmed. The helper builds this channel only when both are non-blank.
     */
    public TelegramMessageSenderImpl(String token, String chatId) {
        this.token = StrUtil.trim(token);
        this.chatId = StrUtil.trim(chatId);
    }

    @Override
    public boolean send(MessageItem item) {
        try {
            JSONObject json = JSONUtil.createObj()
                    .set("chat_id", chatId)
                    .set("text", MessageSender.text(item));
            String body = MessageSender.postJson("https://api.telegram.org/bot" + token + "/sendMessage", json);
            // An absent ok field defaults to false. A reply that is not JSON throws, and the catch
            // returns false.
            boolean ok = JSONUtil.parseObj(body).getBool("ok", false);
            if (!ok) {
                log.warn("Telegram发送失败: {}", body);
            }
            return ok;
        } catch (Exception e) {
            log.warn("Telegram发送异常: {}", e.getMessage());
            return false;
        }
    }
}
