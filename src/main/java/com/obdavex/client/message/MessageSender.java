/*
 * Defines the contract for one push channel, plus two shared helpers. One posts JSON for the
 * JSON-based channels; the other formats plain text for channels that take a single text field.
 */
package com.obdavex.client.message;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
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

    /**
     * POST 一个 JSON 对象，返回应答正文
     */
    static String postJson(String url, JSONObject json) {
        // Uses a ten-second timeout. Network failures come out as unchecked exceptions, which each
        // implementation catches inside send.
        return HttpRequest.post(url).body(json.toString(), "application/json;charset=UTF-8")
                .timeout(10000)
                .execute().body();
    }

    /**
     * 纯文本渠道的内容：标题一行，下面是正文
     */
    static String text(MessageItem item) {
        // Example: title A and content B give "A\nB". Null parts become empty strings, so the
        // newline is always present.
        return StrUtil.nullToEmpty(item.getTitle()) + "\n" + StrUtil.nullToEmpty(item.getContent());
    }
}
