/*
 * One mouse or keyboard event forwarded to the built-in browser. Which fields are filled depends
 * on action. The view size travels with the coordinates, so a position can be scaled to the
 * browser's own size.
 */
package com.obdavex.web.model;

import lombok.Data;

/**
 * 网页端转发给内置浏览器的一次鼠标/键盘输入；action 为 enter/leave/move/down/up/click/dblclick/wheel/keydown/keyup/type
 */
@Data
public class WebUserPageBrowserInputVO {
    private String action;
    private Integer x;
    private Integer y;
    private Integer viewWidth;
    private Integer viewHeight;
    private String button;
    private Integer buttons;
    private Integer clickCount;
    /**
     * Float so fractional wheel deltas are kept.
     */
    private Float deltaX;
    private Float deltaY;
    private String key;
    private String code;
    private String text;
    private Boolean shift;
    private Boolean ctrl;
    private Boolean alt;
    private Boolean meta;
}
