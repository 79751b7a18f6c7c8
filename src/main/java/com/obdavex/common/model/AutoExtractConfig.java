package com.obdavex.common.model;

import cn.hutool.json.JSONObject;
import com.obdavex.common.enums.ListExtractTypeEnum;
import lombok.Data;

/**
 * 列表抓取配方：起始页、列表行和“下一页”按钮的 CSS、翻页或滚动、轮数、间隔秒数、要提取的字段
 */
@Data
public class AutoExtractConfig {
    /**
     * Defaults are 10 page clicks, 3 seconds between rounds, and page mode. A new instance keeps
     * them until they are set.
     */
    private String startUrl;
    /** “下一页”按钮的 CSS 选择器 */
    private String clickSelector;
    /** 列表行的 CSS 选择器 */
    private String listSelector;
    /** 点击翻页的次数 */
    private int limitPageCount = 10;
    /** 每轮间隔秒数 */
    private int stopSecond = 3;
    /**
     * Read by constant name, so renaming page or single breaks stored configs.
     */
    private ListExtractTypeEnum type = ListExtractTypeEnum.page;
    /** true：滚动加载模式 */
    private boolean slideType;
    /** 字段名 -> 选择器 "css=>attr[x]|text|ownText" */
    private JSONObject extractFieldSelectorJson;
}
