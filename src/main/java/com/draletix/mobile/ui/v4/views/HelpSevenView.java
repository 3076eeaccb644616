/*
 * A help panel that inflates v4_help_seven and gives its two detail labels the default typeface.
 * Construction always goes through init: inflate first so the ids exist, then, outside the layout
 * editor, bind the fields and apply the font. The order matters because binding before inflating
 * would find none of the label views.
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
public class HelpSevenView extends AutoRelativeLayout {

    @Bind(R.id.tipDetailLabel) TextView tipDetailLabel;
    @Bind(R.id.tipSecDetailLabel) TextView tipSecDetailLabel;


    public HelpSevenView(Context context) {
        super(context);
        init();
    }

    public HelpSevenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpSevenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.v4_help_seven, this);

        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyTypeface();
        }
    }

    /**
     * Needs both fields already bound by init.
     */
    public void applyTypeface() {
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
    }

}
