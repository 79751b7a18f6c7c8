// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.MouseExited (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.Point;

public final class MouseExited extends MouseEvent {

    private MouseExited(Builder<MouseExited> builder) {
        super(builder);
    }

    public static Builder<MouseExited> newBuilder(Point location) {
        return new Builder<>(location, MouseExited::new);
    }
}
