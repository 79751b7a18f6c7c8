// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.KeyEvent (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;

import java.util.function.Function;

/**
 * 键盘事件；各事件的 newBuilder 返回同一种构建器
 */
public abstract class KeyEvent extends InputEvent {

    private final KeyCode keyCode;
    private final char keyChar;
    private final KeyModifiers keyModifiers;

    protected KeyEvent(Builder<?> builder) {
        keyCode = builder.keyCode;
        keyChar = builder.keyChar;
        keyModifiers = builder.keyModifiers;
    }

    public static final class Builder<E extends KeyEvent> {
        private final Function<Builder<E>, E> factory;
        private final KeyCode keyCode;
        private char keyChar;
        private KeyModifiers keyModifiers;

        Builder(KeyCode keyCode, Function<Builder<E>, E> factory) {
            this.keyCode = keyCode;
            this.factory = factory;
        }

        public Builder<E> keyChar(char keyChar) {
            this.keyChar = keyChar;
            return this;
        }

        public Builder<E> keyModifiers(KeyModifiers keyModifiers) {
            this.keyModifiers = keyModifiers;
            return this;
        }

        public E build() {
            return factory.apply(this);
        }
    }
}
