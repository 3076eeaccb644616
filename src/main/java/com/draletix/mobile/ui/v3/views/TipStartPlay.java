/*
 * A tip panel that inflates its own layout into itself and sets a body typeface on its four
 * labels. Every constructor ends in init, which inflates, binds the label fields through the
 * generated binder, then applies fonts. Binding and fonts are skipped in the layout editor.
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

@SuppressLint("NewApi")
public class TipStartPlay extends com.zhy.autolayout.AutoRelativeLayout {

    @Bind(R.id .tipLabel)
    TextView tipLabel;


    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;


    @Bind(R.id.tipSecondDetailLabel)
    TextView tipSecondDetailLabel;

    @Bind(R.id.closeLabel)
    TextView closeLabel;



    public TipStartPlay(Context context) {
        super(context);
        init();
    }

    public TipStartPlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TipStartPlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflation must come first because bind finds the labels among the children it adds. In edit
     * mode the fields stay null, so applyTypeface must not run there.
     */
    private void init() {
        inflate(getContext(), R.layout.v3_tip_start_play, this);
        if(!isInEditMode()){
            ButterKnife.bind(this);
            applyTypeface();
        }
    }



    public void applyTypeface() {
        tipLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        tipSecondDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        closeLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
    }


}
