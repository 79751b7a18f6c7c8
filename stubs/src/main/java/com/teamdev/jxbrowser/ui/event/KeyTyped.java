// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.KeyTyped (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;

public final class KeyTyped extends KeyEvent {

    private KeyTyped(Builder<KeyTyped> builder) {
        super(builder);
    }

    public static Builder<KeyTyped> newBuilder(KeyCode keyCode) {
        return new Builder<>(keyCode, KeyTyped::new);
    }
}
