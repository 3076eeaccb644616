/*
 * A small tip panel with a detail label and a badge label. Every constructor runs init, which
 * inflates the layout, binds the two labels and styles them: regular font for the detail, bold for
 * the badge, plus a badge background that is yellow normally and white when pressed or selected.
 * In the layout editor only the inflation happens.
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

@SuppressLint("NewApi")
public class FunTipFiveView extends AutoRelativeLayout {

    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;

    @Bind(R.id.funTipLabel)
    TextView funTipLabel;

    public FunTipFiveView(Context context) {
        super(context);
        init();
    }

    public FunTipFiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FunTipFiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflation comes first because binding looks up the two labels among the inflated
        // children.
        inflate(getContext(), R.layout.v4_fun_tip_five, this);

        // Outside the editor the labels are bound and then styled, in that order, since setupViews
        // reads the bound fields.
        if (!isInEditMode()) {
            ButterKnife.bind(this);
            setupViews();
        }
    }

    public void setupViews() {
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_REGULAR));
        funTipLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BOLD));

        // Yellow fill with a black stroke at rest and a white fill when selected or pressed;
        // AutoUtils scales the stroke width to the screen height.
        StateListDrawable selector = SelectorDrawables.create(new ShapeStateDrawables.Builder()
                .setNormalFillColor(ContextCompat.getColor(getContext(), R.color.v4_yellow_1))
                .setNormalStrokeColor(Color.BLACK)
                .setSelectedStrokeColor(Color.BLACK)
                .setSelectedFillColor(Color.WHITE)
                .setPressedFillColor(Color.WHITE)
                .setPressedStrokeColor(Color.BLACK)
                .setShape(new GradientShape.Builder().setStrokeColor(Color.BLACK).setStrokeWidth(AutoUtils.getPercentHeightSize(10)))
                .build());

        // The selector reacts to the badge label's pressed and selected states.
        funTipLabel.setBackground(selector);

    }
}
