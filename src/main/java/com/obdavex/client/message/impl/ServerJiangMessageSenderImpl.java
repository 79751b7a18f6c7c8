/*
 * Sends title and desp as form fields to a Server酱 endpoint chosen from the shape of the send key.
 * A reply code of 0 counts as success.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONUtil;
import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import lombok.extern.slf4j.Slf4j;

/**
 * Server酱：POST https://sctapi.ftqq.com/{sendKey}.send  表单 title、desp，返回 code=0 为成功。
 * Server酱³ 的 key（sctp{uid}t...）发往 https://{uid}.push.ft07.com/send/{sendKey}.send；key 若本身是完整地址则原样使用
 */
@Slf4j
public class ServerJiangMessageSenderImpl implements MessageSender {

    private final String sendKey;

    public ServerJiangMessageSenderImpl(String sendKey) {
        this.sendKey = StrUtil.trim(sendKey);
    }

    @Override
    public boolean send(MessageItem item) {
        try {
            String url;
            if (StrUtil.startWithIgnoreCase(sendKey, "http")) {
                url = sendKey;
            } else {
                // The regex captures the digits between a leading sctp and the next t. Example:
                // key sctp42tXYZ gives uid 42, which becomes the subdomain of the push host. A key
                // without that prefix gives null and goes to the classic endpoint.
                String uid = ReUtil.get("^sctp(\\d+)t", sendKey, 1);
                url = uid != null ? "https://" + uid + ".push.ft07.com/send/" + sendKey + ".send"
                        : "https://sctapi.ftqq.com/" + sendKey + ".send";
            }
            // Unlike the JSON channels, this posts a form, with the same ten-second timeout as
            // postJson.
            String body = HttpRequest.post(url)
                    .form("title", StrUtil.nullToEmpty(item.getTitle()))
                    .form("desp", StrUtil.nullToEmpty(item.getContent()))
                    .timeout(10000)
                    .execute().body();
            // A missing code becomes -1 and fails. A reply that is not JSON throws and returns
            // false from the catch.
            boolean ok = JSONUtil.parseObj(body).getInt("code", -1) == 0;
            if (!ok) {
                log.warn("Server酱发送失败: {}", body);
            }
            return ok;
        } catch (Exception e) {
            log.warn("Server酱发送异常: {}", e.getMessage());
            return false;
        }
    }
}
