/*
 * Final intro screen. It inflates its layout into itself, binds the child views, gives the labels
 * and the button their typefaces, and builds a state drawable in yellow with a black outline that
 * becomes the fun-tip label's background. Pressing continue sends the app to the dashboard. Every
 * constructor runs the same init, and binding and styling are skipped in the layout editor.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.drawable.GradientShape;
import com.draletix.mobile.ui.drawable.SelectorDrawables;
import com.draletix.mobile.ui.drawable.ShapeStateDrawables;
import com.draletix.mobile.ui.views.CustomTextView;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

@SuppressLint("NewApi")
public class IntroCompleteView extends AutoRelativeLayout
{
    @Bind(R.id.tipDetailLabel)
    CustomTextView tipDetailLabel;

    @Bind(R.id.tryLabel)
    TextView tryLabel;

    @Bind(R.id.continueButton)
    Button continueButton;

    @Bind(R.id.funTipLabel)
    TextView funTipLabel;

    @Bind(R.id.tipLabel)
    TextView tipLabel;

    public IntroCompleteView(Context context)
    {
        super(context);
        init();
    }

    public IntroCompleteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public IntroCompleteView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();

    }

    private void init()
    {
        // The layout must be inflated before binding because the bound ids live in it.
        inflate(getContext(), R.layout.v4_intro_complete, this);

        // In edit mode the fields stay null, so setupViews must run only inside this check.
        if(!isInEditMode())
        {
            ButterKnife.bind(this);
            setupViews();
        }
    }

    public void setupViews()
    {
        tryLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        funTipLabel.setTypeface(Fonts.getTypeface(Fonts.ACCENT_FONT));

        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));

        continueButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON_FONT));

        // The normal state is filled with the yellow colour resource, the pressed and selected
        // states are filled white, and every state has a black stroke.
        StateListDrawable buttonLayerDrawables = SelectorDrawables.create(new ShapeStateDrawables.Builder()
            .setNormalFillColor(ContextCompat.getColor(getContext(), R.color.v4_yellow_1))
            .setNormalStrokeColor(0xFF000000)
            .setSelectedStrokeColor(0xFF000000)
            .setSelectedFillColor(0xFFFFFFFF)
            .setPressedFillColor(0xFFFFFFFF)
            .setPressedStrokeColor(0xFF000000)
            .setShape(new GradientShape.Builder()
                .setStrokeColor(0xFF000000)
                .setStrokeWidth(AutoUtils.getPercentHeightSize(10))
            )
            .build()
        );

        // The drawable goes on funTipLabel, not on continueButton.
        funTipLabel.setBackground(buttonLayerDrawables);
    }

    @OnClick(R.id.continueButton)
    public void onContinueClicked()
    {
        // Navigation goes through the activity's static instance, not through the view's context.
        MainActivity.getInstance()
            .navigateToDashboard();
    }

}
