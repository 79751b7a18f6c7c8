/*
 * Pairs each theme constant with the display name stored in settings, and resolves a stored name
 * back to its constant, falling back to Flat Darcula.
 */
package com.obdavex.client.enums;

import lombok.Getter;

/**
 * 主题，name 即设置里保存的主题名，与 Init.initTheme 的分支一一对应；未知名称按 Darcula 处理。
 */
@Getter
public enum ThemeEnum {
    /**
     * Renaming a display string breaks the lookup of themes already saved under the old name; they
     * then fall back to the default.
     */
    SYSTEM("系统默认"),
    FLAT_LIGHT("Flat Light"),
    FLAT_INTELLIJ("Flat IntelliJ"),
    FLAT_DARK("Flat Dark"),
    FLAT_DARCULA("Flat Darcula"),
    DARK_PURPLE("Dark purple"),
    INTELLIJ_CYAN("IntelliJ Cyan"),
    INTELLIJ_LIGHT("IntelliJ Light"),
    MONOCAI("Monocai"),
    MONOKAI_PRO("Monokai Pro"),
    ONE_DARK("One Dark"),
    GRAY("Gray"),
    HIGH_CONTRAST("High contrast"),
    GITHUB_DARK("GitHub Dark"),
    XCODE_DARK("Xcode-Dark"),
    VUESION("Vuesion");

    private final String name;

    ThemeEnum(String name) {
        this.name = name;
    }

    /**
     * 按主题名查找，找不到（含 null）时返回 Darcula，与 Init.initTheme 的默认分支一致。
     */
    public static ThemeEnum getMatch(String name) {
        for (ThemeEnum theme : values()) {
            // Calling equals on the constant's own name keeps a null argument from throwing,
            // because null simply matches nothing.
            if (theme.name.equals(name)) {
                return theme;
            }
        }
        return FLAT_DARCULA;
    }
}
