/*
 * Page resource kinds, each carrying a display label.
 */
package com.obdavex.common.enums;

/**
 * 页面资源类型；枚举本身显示在表格里，toString 即显示文字
 */
public enum FileTypeEnum {
    text("文本"),
    image("图片"),
    link("链接"),
    video("视频"),
    file("文件");

    private final String label;

    FileTypeEnum(String label) {
        this.label = label;
    }

    /**
     * String conversion yields the label rather than the constant name; name() still returns image
     * and so on.
     */
    @Override
    public String toString() {
        return label;
    }
}
