/*
 * Push-notification keys, webhooks, per-media switches and the size limit edited from the web
 * page. Every field is a reference type, so null can mean "leave unchanged" as the class comment
 * says.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 网页端的消息推送设置；为 null 的项不修改
 */
@Data
@Accessors(chain = true)
public class WebNotifySettingsVO {
    private String xizhiKey;
    private String serverJiang;
    private String qiweiKey;
    private String barkKey;
    private String dingdingWebhook;
    private String dingdingSecret;
    private String feishuWebhook;
    private String feishuSecret;
    private String telegramToken;
    private String telegramChatId;
    private Boolean videoNotify;
    private Boolean audioNotify;
    private Boolean imageNotify;
    /**
     * The size limit in megabytes. MessageSenderTest shows that a 10-byte file is refused at 1 and
     * sent at 0.
     */
    private Integer notifyLimitSizeMB;
    private Boolean batchExtractFinishNotify;
    private Boolean batchTaskExtractFinishNotify;
}
