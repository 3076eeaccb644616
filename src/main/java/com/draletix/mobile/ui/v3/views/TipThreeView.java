/*
 * A tip panel with seven labels that inflates its layout into itself on construction and gives
 * every label the body typeface. Each of the three constructors funnels into init, which runs
 * inflate, then the generated binder, then applyTypeface, in that order. Outside the layout
 * editor, all seven fields are set before any font is applied.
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
public class TipThreeView extends com.zhy.autolayout.AutoRelativeLayout {

    @Bind(R.id .tipLabel)
    TextView tipLabel;


    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;

    @Bind(R.id.tellSpidyLabel)
    TextView tellSpidyLabel;


    @Bind(R.id.tellGuardLabel)
    TextView tellGuardLabel;

    @Bind(R.id.backSpidyLabel)
    TextView backSpidyLabel;

    @Bind(R.id.standDownLabel)
    TextView standDownLabel;

    @Bind(R.id.tipSecondDetailLabel)
    TextView tipSecondDetailLabel;

    public TipThreeView(Context context) {
        super(context);
        init();
    }

    public TipThreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TipThreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * In the layout editor binding is skipped, so the fields stay null and applyTypeface must not
     * run there.
     */
    private void init() {
        inflate(getContext(), R.layout.v3_tip_three, this);
        if(!isInEditMode()){
            ButterKnife.bind(this);
            applyTypeface();
        }
    }



    /**
     * Throws a NullPointerException if called before binding, since it dereferences every label.
     */
    public void applyTypeface() {
        tipLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        tellSpidyLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        tellGuardLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        backSpidyLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        standDownLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        tipSecondDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
    }


}
