// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.MouseWheel (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.Point;

public final class MouseWheel extends MouseEvent {

    private MouseWheel(Builder<MouseWheel> builder) {
        super(builder);
    }

    public static Builder<MouseWheel> newBuilder(Point location) {
        return new Builder<>(location, MouseWheel::new);
    }
}
