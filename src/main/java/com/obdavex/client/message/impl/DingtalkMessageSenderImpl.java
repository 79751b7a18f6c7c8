/*
 * Posts a text message to a DingTalk group robot webhook and signs the request when a secret is
 * configured. Signing only changes the URL; the JSON body is the same either way. Success means an
 * errcode of 0 in the reply.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import lombok.extern.slf4j.Slf4j;

import java.nio.charset.StandardCharsets;

/**
 * 钉钉群机器人（加签）：webhook 后拼 &timestamp=毫秒&sign=urlEncode(base64(HmacSHA256(secret, timestamp+"\n"+secret)))，
 * POST JSON {"msgtype":"text","text":{"content":...}}，返回 errcode=0 为成功
 */
@Slf4j
public class DingtalkMessageSenderImpl implements MessageSender {

    private final String webhook;
    private final String secret;

    public DingtalkMessageSenderImpl(String webhook, String secret) {
        this.webhook = StrUtil.trim(webhook);
        this.secret = StrUtil.trim(secret);
    }

    @Override
    public boolean send(MessageItem item) {
        try {
            String url = webhook;
            // With a blank secret, the message goes to the webhook unchanged, which suits robots
            // that do not use signing.
            if (StrUtil.isNotBlank(secret)) {
                long timestamp = System.currentTimeMillis();
                // The HMAC key is the secret, and the signed data is the millisecond timestamp, a
                // newline and the secret. Passing false selects standard rather than URL-safe
                // Base64, so encodeAll then percent-encodes its plus, slash and equals signs.
                String sign = new HMac(HmacAlgorithm.HmacSHA256, secret.getBytes(StandardCharsets.UTF_8))
                        .digestBase64(timestamp + "\n" + secret, false);
                // Appends with & when the webhook already carries a query string, and with ?
                // otherwise.
                url = url + (url.contains("?") ? "&" : "?") + "timestamp=" + timestamp + "&sign=" + URLUtil.encodeAll(sign);
            }
            JSONObject json = JSONUtil.createObj()
                    .set("msgtype", "text")
                    .set("text", JSONUtil.createObj().set("content", MessageSender.text(item)));
            String body = MessageSender.postJson(url, json);
            // A missing errcode counts as -1, so only an explicit 0 counts as success. A reply
            // that is not JSON throws and returns false.
            boolean ok = JSONUtil.parseObj(body).getInt("errcode", -1) == 0;
            if (!ok) {
                log.warn("钉钉发送失败: {}", body);
            }
            return ok;
        } catch (Exception e) {
            log.warn("钉钉发送异常: {}", e.getMessage());
            return false;
        }
    }
}
