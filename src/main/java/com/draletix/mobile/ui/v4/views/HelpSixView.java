/*
 * A help panel that inflates v4_help_six into itself and sets the default typeface on its single
 * label. Each constructor calls init, which inflates and then, outside the layout editor, binds
 * tipDetailLabel and applies the font; applyTypeface dereferences that field.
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
public class HelpSixView extends AutoRelativeLayout {

    @Bind(R.id.tipDetailLabel) TextView tipDetailLabel;


    public HelpSixView(Context context) {
        super(context);
        init();
    }

    public HelpSixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpSixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.v4_help_six, this);

        // When false, as in the editor preview, tipDetailLabel stays null.
        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyTypeface();
        }
    }

    public void applyTypeface() {
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.DEFAULT_FONT));
    }

}
