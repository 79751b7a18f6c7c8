// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.MousePressed (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.Point;

public final class MousePressed extends MouseEvent {

    private MousePressed(Builder<MousePressed> builder) {
        super(builder);
    }

    public static Builder<MousePressed> newBuilder(Point location) {
        return new Builder<>(location, MousePressed::new);
    }
}
