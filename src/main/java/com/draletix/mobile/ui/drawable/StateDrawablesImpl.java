/*
 * Holds four ready-made drawables, one per view state, and returns them unchanged from the
 * StateDrawables getters. Instances come from the builder, and any drawable left unset is null.
 */
package com.draletix.mobile.ui.drawable;

import android.graphics.drawable.Drawable;

/**
 * Implements {@link StateDrawables}
 *
 */
public class StateDrawablesImpl implements StateDrawables {

    private Drawable normalDrawable;
    private Drawable pressedDrawable;
    private Drawable disabledDrawable;
    private Drawable selectedDrawable;

    /**
     * Package-private and sets nothing, so subclasses in this package can override the getters
     * without going through the builder.
     */
    StateDrawablesImpl () {

    }

    /**
     * Copies references only, so the getters return the same Drawable objects the builder
     * received, shared with any other holder.
     */
    private StateDrawablesImpl(Builder builder) {
        this.normalDrawable = builder.normalDrawable;
        this.pressedDrawable = builder.pressedDrawable;
        this.disabledDrawable = builder.disabledDrawable;
        this.selectedDrawable = builder.selectedDrawable;
    }

    @Override
    public Drawable getNormalDrawable() {
        return normalDrawable;
    }

    @Override
    public Drawable getPressedDrawable() {
        return pressedDrawable;
    }

    @Override
    public Drawable getDisabledDrawable() {
        return disabledDrawable;
    }

    @Override
    public Drawable getSelectedDrawable() {
        return selectedDrawable;
    }

    /**
     * Setters return this for chaining. build can be called more than once, and each call makes an
     * instance with the values set so far.
     */
    public static class Builder {
        Drawable normalDrawable;
        Drawable pressedDrawable;
        Drawable disabledDrawable;
        Drawable selectedDrawable;

        public Builder setNormalDrawable(Drawable normalDrawable) {
            this.normalDrawable = normalDrawable;
            return this;
        }

        public Builder setPressedDrawable(Drawable pressedDrawable) {
            this.pressedDrawable = pressedDrawable;
            return this;
        }

        public Builder setDisabledDrawable(Drawable disabledDrawable) {
            this.disabledDrawable = disabledDrawable;
            return this;
        }

        public Builder setSelectedDrawable(Drawable selectedDrawable) {
            this.selectedDrawable = selectedDrawable;
            return this;
        }

        public StateDrawablesImpl build() {
            return new StateDrawablesImpl(this);
        }
    }
}
