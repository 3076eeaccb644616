/*
 * A help page that inflates the v4_help_eleven layout into itself and gives all four labels, the
 * title included, the body font. Every constructor goes through init, which must inflate before
 * binding so the ids exist. Edit mode skips binding and fonts.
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
public class HelpElevenView extends AutoRelativeLayout {

    @Bind(R.id.tipTitleLabel)
    TextView tipTitleLabel;

    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;

    @Bind(R.id.subLabel)
    TextView subLabel;

    @Bind(R.id.tipSecDetailLabel)
    TextView tipSecDetailLabel;

    public HelpElevenView(Context context) {
        super(context);
        init();
    }

    public HelpElevenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpElevenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflating with this as parent places the layout's views inside this view, where ButterKnife
     * then looks them up.
     */
    private void init() {
        inflate(getContext(), R.layout.v4_help_eleven, this);

        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyTypeface();
        }
    }

    /**
     * Reads the bound fields, so it only works after bind.
     */
    public void applyTypeface() {
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipTitleLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        subLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
    }
}
