// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.MouseEntered (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.Point;

public final class MouseEntered extends MouseEvent {

    private MouseEntered(Builder<MouseEntered> builder) {
        super(builder);
    }

    public static Builder<MouseEntered> newBuilder(Point location) {
        return new Builder<>(location, MouseEntered::new);
    }
}
