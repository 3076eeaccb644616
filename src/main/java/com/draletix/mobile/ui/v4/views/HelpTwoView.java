/*
 * A help panel that inflates v4_help_two and sets the default typeface on its five labels. Every
 * constructor calls init, which inflates the layout first so the label ids exist, then, outside
 * the layout editor, binds the fields through ButterKnife and applies the font. applyTypeface
 * reads all five fields, so it works only while they are bound.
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
public class HelpTwoView extends AutoRelativeLayout {

    @Bind(R.id.tipDetailLabel) TextView tipDetailLabel;
    @Bind(R.id.tapLabel) TextView tapLabel;
    @Bind(R.id.standDownLabel) TextView standDownLabel;
    @Bind(R.id.dPressLabel) TextView dPressLabel;
    @Bind(R.id.tipSecDetailLabel) TextView tipSecDetailLabel;


    public HelpTwoView(Context context) {
        super(context);
        init();
    }

    public HelpTwoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpTwoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.v4_help_two, this);

        // In the editor preview the fields are not bound and no typeface is set.
        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyTypeface();
        }
    }

    /**
     * The order of these calls does not matter, but every field must be non-null.
     */
    public void applyTypeface() {
        tapLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        dPressLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        standDownLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
    }

}
