// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.MouseReleased (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.Point;

public final class MouseReleased extends MouseEvent {

    private MouseReleased(Builder<MouseReleased> builder) {
        super(builder);
    }

    public static Builder<MouseReleased> newBuilder(Point location) {
        return new Builder<>(location, MouseReleased::new);
    }
}
