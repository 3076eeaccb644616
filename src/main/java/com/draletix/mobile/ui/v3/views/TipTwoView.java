/*
 * A tip panel with two labels that inflates its layout into itself and applies the body typeface
 * to both; all three constructors share init.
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
public class TipTwoView extends com.zhy.autolayout.AutoRelativeLayout {

    @Bind(R.id .tipLabel)
    TextView tipLabel;


    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;



    public TipTwoView(Context context) {
        super(context);
        init();
    }

    public TipTwoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TipTwoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Binding needs the inflated children to exist, and applyTypeface needs the bound fields, so
     * the three steps keep this order. The editor preview gets only the inflated layout.
     */
    private void init() {
        inflate(getContext(), R.layout.v3_tip_two, this);
        if(!isInEditMode()){
            ButterKnife.bind(this);
            applyTypeface();
        }
    }



    public void applyTypeface() {
        tipLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
    }


}
