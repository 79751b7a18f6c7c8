// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.MouseDragged (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.Point;

public final class MouseDragged extends MouseEvent {

    private MouseDragged(Builder<MouseDragged> builder) {
        super(builder);
    }

    public static Builder<MouseDragged> newBuilder(Point location) {
        return new Builder<>(location, MouseDragged::new);
    }
}
