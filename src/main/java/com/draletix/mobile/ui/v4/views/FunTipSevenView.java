/*
 * Custom AutoRelativeLayout that shows the v4_fun_tip_seven layout, with a title label and a
 * detail label bound by ButterKnife. Every constructor runs init, which inflates the layout into
 * this view and only then binds, because the binder finds the labels among the inflated children;
 * it then applies fonts and the title's background. Outside the layout editor, both fields are
 * non-null once construction ends.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.drawable.GradientShape;
import com.draletix.mobile.ui.drawable.SelectorDrawables;
import com.draletix.mobile.ui.drawable.ShapeStateDrawables;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

/**
 * Lint's NewApi check is silenced for setBackground(Drawable), an API 16 method.
 */
@SuppressLint("NewApi")
public class FunTipSevenView extends AutoRelativeLayout {

    @Bind(R.id.funTipLabel) TextView funTipLabel;
    @Bind(R.id.tipDetailLabel) TextView tipDetailLabel;

    public FunTipSevenView(Context context) {
        super(context);
        init();
    }

    public FunTipSevenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FunTipSevenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.v4_fun_tip_seven, this);

        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyStyles();
        }
    }

    /**
     * The title font goes only to funTipLabel, and the detail label takes the body font. The
     * selector fills with v4_yellow_1 normally and white when selected or pressed, with a black
     * stroke 10 design units wide, scaled by AutoUtils to the screen height.
     */
    public void applyStyles() {
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        funTipLabel.setTypeface(Fonts.getTypeface(Fonts.TITLE_FONT));

        StateListDrawable selector = SelectorDrawables.create(
                new ShapeStateDrawables.Builder()
                        .setNormalFillColor(ContextCompat.getColor(getContext(), R.color.v4_yellow_1))
                        .setNormalStrokeColor(Color.BLACK)
                        .setSelectedStrokeColor(Color.BLACK)
                        .setSelectedFillColor(Color.WHITE)
                        .setPressedFillColor(Color.WHITE)
                        .setPressedStrokeColor(Color.BLACK)
                        .setShape(new GradientShape.Builder()
                                .setStrokeColor(Color.BLACK)
                                .setStrokeWidth(AutoUtils.getPercentHeightSize(10))
                        )
                        .build()
        );
        funTipLabel.setBackground(selector);
    }
}
