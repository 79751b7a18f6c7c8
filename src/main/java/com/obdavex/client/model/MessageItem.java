/*
 * Represents one push message passed to each channel, with chainable Lombok setters. The shown
 * channels read only the title and content.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.MessageTypeEnum;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 推送消息
 */
@Data
@Accessors(chain = true)
public class MessageItem {
    private String title;
    private String content;
    private Date createTime;
    private MessageTypeEnum type;
}
