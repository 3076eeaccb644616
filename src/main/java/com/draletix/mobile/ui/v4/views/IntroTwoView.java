/*
 * Second intro page. Every constructor inflates its layout into itself and, unless the view is
 * shown in the layout editor, binds four labels and sets each to the body typeface. It holds no
 * other state and does nothing after construction.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.mobile.common.Fonts;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class IntroTwoView extends AutoRelativeLayout
{
    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;

    @Bind(R.id.tapLabel)
    TextView tapLabel;

    @Bind(R.id.standDownLabel)
    TextView standDownLabel;

    @Bind(R.id.tipSecDetailLabel)
    TextView tipSecDetailLabel;

    public IntroTwoView(Context context)
    {
        super(context);
        init();
    }

    public IntroTwoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public IntroTwoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();

    }

    private void init()
    {
        // The layout must be inflated before binding because the bound ids live in it.
        inflate(getContext(), R.layout.v4_intro_two, this);

        // Edit mode skips binding, so setupViews stays inside the check where the fields are set.
        if(!isInEditMode())
        {
            ButterKnife.bind(this);
            setupViews();
        }
    }

    public void setupViews()
    {
        tapLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));

        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));

        tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));

        standDownLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
    }

}
