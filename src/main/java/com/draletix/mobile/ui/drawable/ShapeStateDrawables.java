/*
 * Supplies the four state drawables by painting one shared shape in a different fill and stroke
 * color for each state. A builder gathers eight colors and a GradientShape.Builder. Each getter
 * builds the shape and creates a new GradientDrawable with that state's color pair, and
 * SelectorDrawables consumes these through the overridden StateDrawables getters.
 */
package com.draletix.mobile.ui.drawable;

import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;

/**
 * Implements {@link StateDrawables} using {@link android.graphics.drawable.GradientDrawable}s.
 *
 */
public class ShapeStateDrawables extends StateDrawablesImpl {

    /**
     * Fill colors are ARGB ints, one per state; a value of 0 draws fully transparent.
     */
    private int normalFillColor;
    private int pressedFillColor;
    private int disabledFillColor;
    private int selectedFillColor;

    private int normalStrokeColor;
    private int pressedStrokeColor;
    private int disabledStrokeColor;
    private int selectedStrokeColor;

    /**
     * Held by reference, not copied, so setters called on that builder after build still change
     * the drawables the getters return.
     */
    private GradientShape.Builder shape;


    /**
     * Chains to StateDrawablesImpl's package-private no-arg constructor, which leaves its drawable
     * fields null. Callers see only the overridden getters below.
     */
    private ShapeStateDrawables(Builder builder) {
        this.normalFillColor = builder.normalFillColor;
        this.pressedFillColor = builder.pressedFillColor;
        this.disabledFillColor = builder.disabledFillColor;
        this.selectedFillColor = builder.selectedFillColor;

        this.normalStrokeColor = builder.normalStrokeColor;
        this.pressedStrokeColor = builder.pressedStrokeColor;
        this.disabledStrokeColor = builder.disabledStrokeColor;
        this.selectedStrokeColor = builder.selectedStrokeColor;

        this.shape = builder.shape;
    }

    @Override
    public Drawable getNormalDrawable() {
        // Builds the shape again on each call, so every call returns a distinct drawable that can
        // go into a separate StateListDrawable.
        return shape.build().createDrawable(normalFillColor, normalStrokeColor);
    }

    @Override
    public Drawable getPressedDrawable() {
        return shape.build().createDrawable(pressedFillColor, pressedStrokeColor);
    }

    @Override
    public Drawable getDisabledDrawable() {
        return shape.build().createDrawable(disabledFillColor, disabledStrokeColor);
    }

    @Override
    public Drawable getSelectedDrawable() {
        return shape.build().createDrawable(selectedFillColor, selectedStrokeColor);
    }

    /**
     * All colors default to 0 (transparent). The shape defaults to a new GradientShape.Builder
     * with square corners and zero stroke width.
     */
    public static class Builder {
        private int normalFillColor = 0;
        private int normalStrokeColor = 0;

        private int pressedFillColor = 0;
        private int pressedStrokeColor = 0;

        private int disabledFillColor = 0;
        private int disabledStrokeColor = 0;

        private int selectedFillColor = 0;
        private int selectedStrokeColor = 0;

        private GradientShape.Builder shape = new GradientShape.Builder();

        public Builder setNormalFillColor(@ColorInt int normalFillColor) {
            this.normalFillColor = normalFillColor;
            return this;
        }

        public Builder setNormalStrokeColor(@ColorInt int normalStrokeColor) {
            this.normalStrokeColor = normalStrokeColor;
            return this;
        }

        // Has no effect.
        public Builder setNormalColorRes(@ColorRes int colorRes) {
            return this;
        }

        public Builder setPressedFillColor(@ColorInt int pressedFillColor) {
            this.pressedFillColor = pressedFillColor;
            return this;
        }

        public Builder setPressedStrokeColor(@ColorInt int pressedStrokeColor) {
            this.pressedStrokeColor = pressedStrokeColor;
            return this;
        }

        public Builder setDisabledFillColor(@ColorInt int disabledFillColor) {
            this.disabledFillColor = disabledFillColor;
            return this;
        }

        public Builder setDisabledStrokeColor(@ColorInt int disabledStrokeColor) {
            this.disabledStrokeColor = disabledStrokeColor;
            return this;
        }

        public Builder setSelectedFillColor(@ColorInt int selectedFillColor) {
            this.selectedFillColor = selectedFillColor;
            return this;
        }

        public Builder setSelectedStrokeColor(@ColorInt int selectedStrokeColor) {
            this.selectedStrokeColor = selectedStrokeColor;
            return this;
        }

        /**
         * Replaces the default shape builder; passing null makes every getter throw
         * NullPointerException.
         */
        public Builder setShape(GradientShape.Builder shape) {
            this.shape = shape;
            return this;
        }

        public ShapeStateDrawables build() {
            return new ShapeStateDrawables(this);
        }
    }
}
