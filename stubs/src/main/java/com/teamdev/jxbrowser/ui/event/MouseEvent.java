// Stand-in for JxBrowser's com.teamdev.jxbrowser.ui.event.MouseEvent (embedded Chromium SDK, not available here).
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.MouseButton;
import com.teamdev.jxbrowser.ui.MouseModifiers;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.ScrollType;

import java.util.function.Function;

/**
 * 鼠标事件；各事件的 newBuilder 返回同一种构建器
 */
public abstract class MouseEvent extends InputEvent {

    private final Point location;
    private final MouseButton button;
    private final int clickCount;
    private final MouseModifiers mouseModifiers;
    private final KeyModifiers keyModifiers;
    private final ScrollType scrollType;
    private final float deltaX;
    private final float deltaY;

    /**
     * This stub copies the builder's values into fields but gives them no getters, unlike
     * JxBrowser, whose mouse events let callers read values such as location() and clickCount().
     */
    protected MouseEvent(Builder<?> builder) {
        location = builder.location;
        button = builder.button;
        clickCount = builder.clickCount;
        mouseModifiers = builder.mouseModifiers;
        keyModifiers = builder.keyModifiers;
        scrollType = builder.scrollType;
        deltaX = builder.deltaX;
        deltaY = builder.deltaY;
    }

    public static final class Builder<E extends MouseEvent> {
        private final Function<Builder<E>, E> factory;
        private final Point location;
        private MouseButton button = MouseButton.PRIMARY;
        private int clickCount;
        private MouseModifiers mouseModifiers;
        private KeyModifiers keyModifiers;
        private ScrollType scrollType;
        private float deltaX;
        private float deltaY;

        Builder(Point location, Function<Builder<E>, E> factory) {
            this.location = location;
            this.factory = factory;
        }

        public Builder<E> button(MouseButton button) {
            this.button = button;
            return this;
        }

        public Builder<E> clickCount(int clickCount) {
            this.clickCount = clickCount;
            return this;
        }

        public Builder<E> mouseModifiers(MouseModifiers mouseModifiers) {
            this.mouseModifiers = mouseModifiers;
            return this;
        }

        public Builder<E> keyModifiers(KeyModifiers keyModifiers) {
            this.keyModifiers = keyModifiers;
            return this;
        }

        public Builder<E> scrollType(ScrollType scrollType) {
            this.scrollType = scrollType;
            return this;
        }

        public Builder<E> deltaX(float deltaX) {
            this.deltaX = deltaX;
            return this;
        }

        public Builder<E> deltaY(float deltaY) {
            this.deltaY = deltaY;
            return this;
        }

        public E build() {
            return factory.apply(this);
        }
    }
}
