/*
 * Sends title and content as form fields to a Xizhi endpoint. The endpoint is built from the key,
 * or is the key itself when the key is a full address. A reply code of 200 counts as success.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONUtil;
import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import lombok.extern.slf4j.Slf4j;

/**
 * 息知：POST https://xizhi.qqoq.net/{key}.send  表单 title、content，返回 code=200 为成功。
 * key 若本身是完整地址则原样使用
 */
@Slf4j
public class XizhiMessageSenderImpl implements MessageSender {

    private final String xizhiKey;

    public XizhiMessageSenderImpl(String xizhiKey) {
        this.xizhiKey = StrUtil.trim(xizhiKey);
    }

    @Override
    public boolean send(MessageItem item) {
        try {
            // The http prefix test ignores case, so any value starting with http is used
            // unchanged.
            String url = StrUtil.startWithIgnoreCase(xizhiKey, "http") ? xizhiKey : "https://xizhi.qqoq.net/" + xizhiKey + ".send";
            String body = HttpRequest.post(url)
                    .form("title", StrUtil.nullToEmpty(item.getTitle()))
                    .form("content", StrUtil.nullToEmpty(item.getContent()))
                    .timeout(10000)
                    .execute().body();
            // A missing code becomes -1 and fails. A reply that is not JSON throws and returns
            // false.
            boolean ok = JSONUtil.parseObj(body).getInt("code", -1) == 200;
            if (!ok) {
                log.warn("息知发送失败: {}", body);
            }
            return ok;
        } catch (Exception e) {
            log.warn("息知发送异常: {}", e.getMessage());
            return false;
        }
    }
}
