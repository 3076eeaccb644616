/*
 * A help panel that fills itself from the v4_help_four layout and sets the app's default typeface
 * on its six labels. Each constructor calls init, which inflates the layout into this view and
 * then, outside the layout editor, binds the label fields through ButterKnife and applies the
 * font. The fields are set only by that bind step, so applyTypeface depends on it having run
 * first.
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
public class HelpFourView extends AutoRelativeLayout {

    @Bind(R.id.tipDetailLabel) TextView tipDetailLabel;
    @Bind(R.id.tapLabel) TextView tapLabel;
    @Bind(R.id.firstActivityLabel) TextView firstActivityLabel;
    @Bind(R.id.secondActivityLabel) TextView secondActivityLabel;
    @Bind(R.id.tryOneLabel) TextView tryOneLabel;
    @Bind(R.id.tryTwoLabel) TextView tryTwoLabel;


    public HelpFourView(Context context) {
        super(context);
        init();
    }

    public HelpFourView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpFourView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating must come first: binding looks the label ids up among the children this call
        // attaches.
        inflate(getContext(), R.layout.v4_help_four, this);

        // In the layout editor preview this block is skipped, so the label fields stay null there.
        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyTypeface();
        }
    }

    /**
     * Public, so callers can reapply the font later, but only while the fields are bound.
     */
    public void applyTypeface() {
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        tapLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        tryOneLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        firstActivityLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        tryTwoLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
        secondActivityLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
    }

}
