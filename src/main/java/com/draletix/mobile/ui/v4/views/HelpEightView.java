/*
 * A help page that inflates its own layout into itself and sets the body font on its five labels.
 * Each constructor calls init, which inflates first so ButterKnife can find the labels, then binds
 * and applies fonts. In edit mode both steps are skipped, so the preview shows the layout with
 * default fonts.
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
public class HelpEightView extends AutoRelativeLayout {

    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;

    @Bind(R.id.tapLabel)
    TextView tapLabel;

    @Bind(R.id.tryLabel)
    TextView tryLabel;

    @Bind(R.id.tipSecDetailLabel)
    TextView tipSecDetailLabel;

    @Bind(R.id.standDownLabel)
    TextView standDownLabel;


    public HelpEightView(Context context) {
        super(context);
        init();
    }

    public HelpEightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpEightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflating with this as parent places the layout's views inside this view before the lookup.
     */
    private void init() {
        inflate(getContext(), R.layout.v4_help_eight, this);

        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyTypeface();
        }
    }

    /**
     * Reads each bound label, so it only works after bind has run.
     */
    public void applyTypeface() {
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tapLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tryLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        standDownLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
    }
}
