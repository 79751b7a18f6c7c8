/*
 * Posts a text message to a Feishu group robot webhook. When a secret is configured, it adds
 * timestamp and sign fields to the JSON body. Success is judged from the status code in the reply.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import lombok.extern.slf4j.Slf4j;

import java.nio.charset.StandardCharsets;

/**
 * 飞书群机器人（签名校验）：POST webhook，JSON {"timestamp":秒,"sign":...,"msg_type":"text","content":{"text":...}}，
 * sign = base64(HmacSHA256(密钥为 timestamp+"\n"+secret，内容为空))，返回 code=0 为成功
 */
@Slf4j
public class FeishuMessageSenderImpl implements MessageSender {

    private final String webhook;
    private final String secret;

    public FeishuMessageSenderImpl(String webhook, String secret) {
        this.webhook = StrUtil.trim(webhook);
        this.secret = StrUtil.trim(secret);
    }

    @Override
    public boolean send(MessageItem item) {
        try {
            JSONObject json = JSONUtil.createObj();
            if (StrUtil.isNotBlank(secret)) {
                // The timestamp is in seconds, not milliseconds; the millisecond clock is divided
                // by 1000 and truncated.
                long timestamp = System.currentTimeMillis() / 1000;
                // Unlike the DingTalk signer, the HMAC key here is the timestamp, a newline and
                // the secret, and the signed data is empty.
                String sign = new HMac(HmacAlgorithm.HmacSHA256, (timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8))
                        .digestBase64("", false);
                // The timestamp is sent as a string, not a number.
                json.set("timestamp", String.valueOf(timestamp)).set("sign", sign);
            }
            json.set("msg_type", "text")
                    .set("content", JSONUtil.createObj().set("text", MessageSender.text(item)));
            String body = MessageSender.postJson(webhook, json);
            JSONObject resp = JSONUtil.parseObj(body);
            // Reads code first and falls back to StatusCode when code is absent. If neither is
            // present, the -1 default makes the send fail.
            boolean ok = resp.getInt("code", resp.getInt("StatusCode", -1)) == 0;
            if (!ok) {
                log.warn("飞书发送失败: {}", body);
            }
            return ok;
        } catch (Exception e) {
            log.warn("飞书发送异常: {}", e.getMessage());
            return false;
        }
    }
}
