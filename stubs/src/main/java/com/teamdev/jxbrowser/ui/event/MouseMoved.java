// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.MouseMoved (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.Point;

public final class MouseMoved extends MouseEvent {

    private MouseMoved(Builder<MouseMoved> builder) {
        super(builder);
    }

    public static Builder<MouseMoved> newBuilder(Point location) {
        return new Builder<>(location, MouseMoved::new);
    }
}
