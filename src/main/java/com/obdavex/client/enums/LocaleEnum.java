/*
 * Maps each interface language to its Java Locale, which is exposed through a Lombok getter.
 */
package com.obdavex.client.enums;

import java.util.Locale;

import lombok.Getter;

/**
 * 界面语言，序号即设置里保存的 languageSelected：0 简体中文，1 English。
 */
@Getter
public enum LocaleEnum {
    /**
     * Inserting or reordering constants changes which language an already stored value selects.
     */
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    en_US(Locale.ENGLISH);

    private final Locale locale;

    LocaleEnum(Locale locale) {
        this.locale = locale;
    }
}
