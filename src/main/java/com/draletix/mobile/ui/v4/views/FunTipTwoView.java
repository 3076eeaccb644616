/*
 * Shows a fixed tips screen. On construction it inflates its layout into itself, binds six labels
 * and styles them. Every constructor ends in init, so the view looks the same whether it is built
 * in code or from XML. Styling gives funTipLabel a heading font and the other five labels the body
 * font. It then gives funTipLabel a state-dependent background: a yellow fill normally, a white
 * fill when pressed or selected, and a black outline in every state.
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
 * 游戏小提示界面2
 */
@SuppressLint("NewApi")
public class FunTipTwoView extends AutoRelativeLayout {

    /**
     * Filled by ButterKnife.bind in init, and null before that or in the layout editor.
     */
    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;
    @Bind(R.id.tapLabel)
    TextView tapLabel;
    @Bind(R.id.standDownLabel)
    TextView standDownLabel;
    @Bind(R.id.tryLabel)
    TextView tryLabel;
    @Bind(R.id.tipSecDetailLabel)
    TextView tipSecDetailLabel;
    @Bind(R.id.funTipLabel)
    TextView funTipLabel;

    public FunTipTwoView(Context context) {
        super(context);
        init();
    }

    public FunTipTwoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public FunTipTwoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflation has to come first, because the bound fields are found among the children added
        // here.
        inflate(getContext(), R.layout.v4_fun_tip_two, this);
        // In the layout editor, binding and font lookups are skipped, so the fields stay null
        // there and applyStyle is not reached.
        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyStyle();
        }
    }

    /**
     * Public so a caller can reapply the styling, but it needs the labels already bound by init.
     */
    public void applyStyle() {
        funTipLabel.setTypeface(Fonts.getTypeface(Fonts.HEADING_FONT));
        tapLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tryLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        standDownLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));

        // The outline width is AutoUtils.getPercentHeightSize(10), which is scaled from the design
        // height so that the border grows with the screen.
        StateListDrawable drawable = SelectorDrawables.create(
                new ShapeStateDrawables.Builder().
                        setNormalFillColor(ContextCompat.getColor(getContext(), R.color.v4_yellow_1)).
                        setNormalStrokeColor(Color.BLACK).
                        setSelectedStrokeColor(Color.BLACK).
                        setSelectedFillColor(Color.WHITE).
                        setPressedFillColor(Color.WHITE).
                        setPressedStrokeColor(Color.BLACK).
                        setShape(new GradientShape.Builder().
                                setStrokeColor(Color.BLACK).
                                setStrokeWidth(AutoUtils.getPercentHeightSize(10))).build());
        funTipLabel.setBackground(drawable);
    }
}
