package com.zhy.autolayout.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the AutoLayout library's AutoUtils (com.zhy:autolayout, served by no registry):
 * sizes given in design pixels (px in layouts) become screen pixels, by screen width across and
 * screen height down. Each view is scaled once.
 */
public class AutoUtils {
    /** In ascending id order, as obtainStyledAttributes wants them. */
    private static final int[] ATTRS = {android.R.attr.textSize,
            android.R.attr.padding, android.R.attr.paddingLeft, android.R.attr.paddingTop,
            android.R.attr.paddingRight, android.R.attr.paddingBottom,
            android.R.attr.layout_width, android.R.attr.layout_height,
            android.R.attr.layout_margin, android.R.attr.layout_marginLeft, android.R.attr.layout_marginTop,
            android.R.attr.layout_marginRight, android.R.attr.layout_marginBottom};
    private static final int TEXT = 0, PADDING = 1, WIDTH = 6, HEIGHT = 7, MARGIN = 8;

    private static final Set<View> SCALED = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    public static int getPercentWidthSize(int val) {
        return AutoLayoutConifg.getInstance().scaleWidth(val);
    }

    public static int getPercentHeightSize(int val) {
        return AutoLayoutConifg.getInstance().scaleHeight(val);
    }

    /** Scales a view's own size, margins, padding and text size, taken as design pixels. */
    public static void auto(View view) {
        if (!SCALED.add(view)) {
            return;
        }
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (lp.width > 0) lp.width = config.scaleWidth(lp.width);
            if (lp.height > 0) lp.height = config.scaleHeight(lp.height);
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                m.setMargins(config.scaleWidth(m.leftMargin), config.scaleHeight(m.topMargin),
                        config.scaleWidth(m.rightMargin), config.scaleHeight(m.bottomMargin));
            }
            view.setLayoutParams(lp);
        }
        view.setPadding(config.scaleWidth(view.getPaddingLeft()), config.scaleHeight(view.getPaddingTop()),
                config.scaleWidth(view.getPaddingRight()), config.scaleHeight(view.getPaddingBottom()));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.scaleWidth(text.getTextSize()));
        }
    }

    /**
     * For an Auto layout's LayoutParams(Context, AttributeSet): scales the size and margins that the
     * attributes give in px, and returns all the px values (NaN where not px) for scaleChild.
     */
    public static float[] scaleParams(Context context, AttributeSet attrs, ViewGroup.MarginLayoutParams lp) {
        float[] px = new float[ATTRS.length];
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        for (int i = 0; i < px.length; i++) {
            TypedValue v = a.peekValue(i);
            px[i] = v != null && v.type == TypedValue.TYPE_DIMENSION
                    && v.getComplexUnit() == TypedValue.COMPLEX_UNIT_PX ? TypedValue.complexToFloat(v.data) : Float.NaN;
        }
        a.recycle();
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        if (!Float.isNaN(px[WIDTH])) lp.width = config.scaleWidth(px[WIDTH]);
        if (!Float.isNaN(px[HEIGHT])) lp.height = config.scaleHeight(px[HEIGHT]);
        lp.setMargins(side(px, MARGIN, 1, lp.leftMargin, true), side(px, MARGIN, 2, lp.topMargin, false),
                side(px, MARGIN, 3, lp.rightMargin, true), side(px, MARGIN, 4, lp.bottomMargin, false));
        return px;
    }

    /** For an Auto layout's addView: scales the child's padding and text size given in px, once. */
    public static void scaleChild(View child, float[] px) {
        if (px == null || !SCALED.add(child)) {
            return;
        }
        child.setPadding(side(px, PADDING, 1, child.getPaddingLeft(), true), side(px, PADDING, 2, child.getPaddingTop(), false),
                side(px, PADDING, 3, child.getPaddingRight(), true), side(px, PADDING, 4, child.getPaddingBottom(), false));
        if (child instanceof TextView && !Float.isNaN(px[TEXT])) {
            ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, getPercentWidthSize(Math.round(px[TEXT])));
        }
    }

    /** One side of a padding or margin: the all-sides px value wins over the side's own. */
    private static int side(float[] px, int all, int offset, int current, boolean across) {
        float v = !Float.isNaN(px[all]) ? px[all] : px[all + offset];
        if (Float.isNaN(v)) {
            return current;
        }
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        return across ? config.scaleWidth(v) : config.scaleHeight(v);
    }
}
