/*
 * Describes a rounded, stroked shape through a builder and turns it into a new GradientDrawable on
 * each createDrawable call, using the fill and border colors passed in. The builder collects a
 * uniform corner radius, four per-corner radii and a stroke width, and build copies them into an
 * instance that applies them.
 */
package com.draletix.mobile.ui.drawable;

import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;

public class GradientShape {

    private float unusedFloat;
    private int unusedColorA, unusedColorB, unusedColorC, unusedColorD, unusedColorE;
    private int strokeWidth, strokeColor, cornerRadius;
    private int topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius;

    /**
     * Copies the builder's values, so builder changes made after build do not reach this instance.
     */
    private GradientShape(Builder builder) {
        this.cornerRadius = builder.cornerRadius;
        this.strokeColor = builder.strokeColor;
        this.strokeWidth = builder.strokeWidth;

        this.topLeftRadius = builder.topLeftRadius;
        this.topRightRadius = builder.topRightRadius;
        this.bottomLeftRadius = builder.bottomLeftRadius;
        this.bottomRightRadius = builder.bottomRightRadius;
    }

    /**
     * Returns a fresh drawable on every call. Stroke width and radii are integer pixel values.
     */
    public GradientDrawable createDrawable(@ColorInt int fillColor, @ColorInt int bordeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Applied first; a nonzero value is the only rounding, because the per-corner branch below
        // runs only when it is zero.
        gradientDrawable.setCornerRadius((float) cornerRadius);
        gradientDrawable.setColor(fillColor);
        gradientDrawable.setStroke(strokeWidth, bordeColor);

        // Without a uniform corner radius, use the per-corner radii.
        if (cornerRadius == 0) {
            // GradientDrawable reads eight values as x/y radius pairs for top-left, top-right,
            // bottom-right, bottom-left, and each corner repeats one value for both axes. Example:
            // topLeft 8 and the others 0 give {8, 8, 0, 0, 0, 0, 0, 0}, which rounds only the
            // top-left corner.
            gradientDrawable.setCornerRadii(new float[]{topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius});
        }
        return gradientDrawable;
    }

    /**
     * Chainable setters. Every value defaults to 0, which means square corners and zero stroke
     * width. The per-corner radii take effect only while cornerRadius stays 0.
     */
    public static class Builder {
        private int cornerRadius = 0;
        private int strokeColor = 0;
        private int strokeWidth = 0;

        private int topLeftRadius, topRightRadius, bottomLeftRadius, bottomRightRadius;

        public GradientShape.Builder setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public GradientShape.Builder setStrokeColor(@ColorInt int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public GradientShape.Builder setTopLeftRadius(int topLeftRadius) {
            this.topLeftRadius = topLeftRadius;
            return this;
        }

        public GradientShape.Builder setTopRightRadius(int topRightRadius) {
            this.topRightRadius = topRightRadius;
            return this;
        }

        public GradientShape.Builder setBottomLeftRadius(int bottomLeftRadius) {
            this.bottomLeftRadius = bottomLeftRadius;
            return this;
        }

        public GradientShape.Builder setBottomRightRadius(int bottomRightRadius) {
            this.bottomRightRadius = bottomRightRadius;
            return this;
        }

        public GradientShape.Builder setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public GradientShape build() {
            return new GradientShape(this);
        }
    }
}
