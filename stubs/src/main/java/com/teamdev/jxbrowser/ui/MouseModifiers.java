// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.MouseModifiers (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui;

/**
 * 事件发生时按住的鼠标键
 */
public record MouseModifiers(boolean primaryButtonDown, boolean middleButtonDown, boolean secondaryButtonDown) {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean primary;
        private boolean middle;
        private boolean secondary;

        public Builder primaryButtonDown(boolean down) {
            primary = down;
            return this;
        }

        public Builder middleButtonDown(boolean down) {
            middle = down;
            return this;
        }

        public Builder secondaryButtonDown(boolean down) {
            secondary = down;
            return this;
        }

        public MouseModifiers build() {
            return new MouseModifiers(primary, middle, secondary);
        }
    }
}
