// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.KeyReleased (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;

public final class KeyReleased extends KeyEvent {

    private KeyReleased(Builder<KeyReleased> builder) {
        super(builder);
    }

    public static Builder<KeyReleased> newBuilder(KeyCode keyCode) {
        return new Builder<>(keyCode, KeyReleased::new);
    }
}
