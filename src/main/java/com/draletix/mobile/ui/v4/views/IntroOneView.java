/*
 * First intro page. Every constructor inflates its layout into itself and, outside the layout
 * editor, binds the two labels and sets both to the body typeface. Nothing changes after
 * construction.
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
public class IntroOneView extends AutoRelativeLayout
{
    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;

    @Bind(R.id.tapLabel)
    TextView tapLabel;

    public IntroOneView(Context context)
    {
        super(context);
        init();
    }

    public IntroOneView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public IntroOneView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();

    }

    private void init()
    {
        // The layout is inflated before binding because the bound ids come from it.
        inflate(getContext(), R.layout.v4_intro_one, this);

        // Binding is skipped in edit mode, so setupViews would find null fields and must stay
        // inside this check.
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
    }

}
