// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.KeyModifiers (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui;

/**
 * 事件发生时按住的修饰键
 */
public record KeyModifiers(boolean shiftDown, boolean controlDown, boolean altDown, boolean metaDown) {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean shift;
        private boolean control;
        private boolean alt;
        private boolean meta;

        public Builder shiftDown(boolean down) {
            shift = down;
            return this;
        }

        public Builder controlDown(boolean down) {
            control = down;
            return this;
        }

        public Builder altDown(boolean down) {
            alt = down;
            return this;
        }

        public Builder metaDown(boolean down) {
            meta = down;
            return this;
        }

        public KeyModifiers build() {
            return new KeyModifiers(shift, control, alt, meta);
        }
    }
}
