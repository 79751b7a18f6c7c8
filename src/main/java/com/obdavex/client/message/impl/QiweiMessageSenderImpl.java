/*
 * Posts a text message to an enterprise WeChat group robot and accepts either a full webhook or
 * just its key. An errcode of 0 in the reply counts as success.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import lombok.extern.slf4j.Slf4j;

/**
 * 企业微信群机器人：POST webhook（https://qyapi.weixin.qq.com/cgi-bin/webhook/send?key=KEY），
 * JSON {"msgtype":"text","text":{"content":...}}，返回 errcode=0 为成功。设置填完整 webhook 则原样使用，只填 key 则拼上地址
 */
@Slf4j
public class QiweiMessageSenderImpl implements MessageSender {

    private final String key;

    public QiweiMessageSenderImpl(String key) {
        this.key = StrUtil.trim(key);
    }

    @Override
    public boolean send(MessageItem item) {
        try {
            // A value beginning with http, in any letter case, is used as the complete webhook.
            // Anything else is taken as the key and appended as the key query parameter.
            String url = StrUtil.startWithIgnoreCase(key, "http") ? key : "https://qyapi.weixin.qq.com/cgi-bin/webhook/send?key=" + key;
            JSONObject json = JSONUtil.createObj()
                    .set("msgtype", "text")
                    .set("text", JSONUtil.createObj().set("content", MessageSender.text(item)));
            String body = MessageSender.postJson(url, json);
            // A missing errcode becomes -1 and fails. A reply that is not JSON throws and is
            // logged in the catch.
            boolean ok = JSONUtil.parseObj(body).getInt("errcode", -1) == 0;
            if (!ok) {
                log.warn("企业微信发送失败: {}", body);
            }
            return ok;
        } catch (Exception e) {
            log.warn("企业微信发送异常: {}", e.getMessage());
            return false;
        }
    }
}
