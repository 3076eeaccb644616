/*
 * Displays a fixed tip layout of three labels. All three constructors go through init, which
 * inflates v3_tip_four into this view and, outside the layout editor, binds the labels and then
 * applies the label typeface.
 */
package com.draletix.mobile.ui.v3.views;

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
public class TipFourView extends AutoRelativeLayout
{
	@Bind(R.id.tipLabel) TextView tipLabel;
    @Bind(R.id.tipDetailLabel) TextView tipDetailLabel;
    @Bind(R.id.tipSecondDetailLabel) TextView tipSecondDetailLabel;

    /**************************************
     * Lifecycle
     *************************************/
	public TipFourView(Context context)
	{
		super(context);
        init();
	}

	public TipFourView( Context context, AttributeSet attrs)
	{
		super(context, attrs);
        init();
	}

	public TipFourView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        init();
	}

    /**************************************
     * Setup
     *************************************/
    private void init()
    {
        // Inflation must come first, because binding looks up the children this call adds.
        inflate(getContext(), R.layout.v3_tip_four, this);
        // Skipped in the layout editor, which leaves the fields null; applyFonts dereferences
        // them, so it may run only after binding.
        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyFonts();
        }
    }

    public void applyFonts()
    {
        tipLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        tipSecondDetailLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
    }
}
