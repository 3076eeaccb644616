package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zhy.autolayout.utils.AutoUtils;

/**
 * Stand-in for the AutoLayout library's AutoRelativeLayout (com.zhy:autolayout, served by no
 * registry): a RelativeLayout whose children's sizes, margins, paddings and text sizes given in px
 * in the layout file are design pixels, scaled to this screen by AutoUtils.
 */
public class AutoRelativeLayout extends RelativeLayout {
    public AutoRelativeLayout(Context context) {
        super(context);
    }

    public AutoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (params instanceof LayoutParams) {
            AutoUtils.scaleChild(child, ((LayoutParams) params).designPx);
        }
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        final float[] designPx;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            designPx = AutoUtils.scaleParams(context, attrs, this);
        }
    }
}
