/*
 * Sends one message to a Bark server as a JSON title and body. The endpoint is built from the
 * configured key, and success is judged from the code field of the reply.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import lombok.extern.slf4j.Slf4j;

/**
 * Bark：POST https://api.day.app/{key}  JSON {"title","body"}，返回 code=200 为成功。
 * key 若是完整地址（自建服务器，如 https://host/KEY）则原样使用
 */
@Slf4j
public class BarkMessageSenderImpl implements MessageSender {

    private final String barkKey;

    public BarkMessageSenderImpl(String barkKey) {
        // The key is trimmed once here so that stray spaces from the settings field never end up
        // in the URL.
        this.barkKey = StrUtil.trim(barkKey);
    }

    @Override
    public boolean send(MessageItem item) {
        try {
            // The prefix test ignores case, so a key starting with HTTP or https is taken as the
            // whole endpoint.
            String url = StrUtil.startWithIgnoreCase(barkKey, "http") ? barkKey : "https://api.day.app/" + barkKey;
            JSONObject json = JSONUtil.createObj()
                    .set("title", StrUtil.nullToEmpty(item.getTitle()))
                    .set("body", StrUtil.nullToEmpty(item.getContent()));
            String body = MessageSender.postJson(url, json);
            // A reply without a code field counts as -1 and fails. A reply that is not JSON makes
            // the parse throw, which lands in the catch and returns false.
            boolean ok = JSONUtil.parseObj(body).getInt("code", -1) == 200;
            if (!ok) {
                log.warn("Bark发送失败: {}", body);
            }
            return ok;
        } catch (Exception e) {
            log.warn("Bark发送异常: {}", e.getMessage());
            return false;
        }
    }
}
