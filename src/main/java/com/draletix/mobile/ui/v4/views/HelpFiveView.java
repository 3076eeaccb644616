/*
 * A help page that inflates the v4_help_five layout into itself and sets the body font on its two
 * labels. Each constructor calls init, which inflates, then binds and styles the labels only
 * outside edit mode.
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
public class HelpFiveView extends AutoRelativeLayout {

    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;

    @Bind(R.id.tipSecondDetailLabel)
    TextView tipSecondDetailLabel;


    public HelpFiveView(Context context) {
        super(context);
        init();
    }

    public HelpFiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpFiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflation must come before bind, since the labels exist only once the layout is attached
     * under this view.
     */
    private void init() {
        inflate(getContext(), R.layout.v4_help_five, this);

        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyTypeface();
        }
    }

    /**
     * Reads both bound labels, so call it only after bind.
     */
    public void applyTypeface() {
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipSecondDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
    }
}
