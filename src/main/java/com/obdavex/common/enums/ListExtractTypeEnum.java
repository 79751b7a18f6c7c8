package com.obdavex.common.enums;

/**
 * 列表抓取类型；AutoExtractConfig.type 按常量名从 JSON 读入
 */
public enum ListExtractTypeEnum {
    /** 分页列表：每轮只取新出现的行 */
    page,
    /** 单页：每轮取整页 */
    single
}
