// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.KeyPressed (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;

public final class KeyPressed extends KeyEvent {

    private KeyPressed(Builder<KeyPressed> builder) {
        super(builder);
    }

    public static Builder<KeyPressed> newBuilder(KeyCode keyCode) {
        return new Builder<>(keyCode, KeyPressed::new);
    }
}
