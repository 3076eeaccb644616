/*
 * Displays a fixed tip layout with four labels. Every constructor calls init, which inflates
 * v3_tip_double_tap into this view and, outside the layout editor, binds the labels and styles
 * them. applyFonts relies on binding having run first. Styling gives every label the label
 * typeface and marks a five-character run of the detail text as underlined, bold and italic.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.mobile.common.Fonts;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

/**************************************
 * v3_tip_double_tap layout
 * - tipLabel label
 * - tipDetailLabel label
 * - tapLabel label
 * - detailLabel label
**************************************/
@SuppressLint("NewApi")
public class TipDoubleTap extends AutoRelativeLayout
{
    @Bind(R.id.tipLabel) TextView tipLabel;
    @Bind(R.id.tipDetailLabel) TextView tipDetailLabel;
    @Bind(R.id.tapLabel) TextView tapLabel;
    @Bind(R.id.detailLabel) TextView detailLabel;

    /**************************************
     * Lifecycle
     *************************************/
    public TipDoubleTap(Context context)
    {
        super(context);
        init();
    }

    public TipDoubleTap(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TipDoubleTap(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**************************************
     * Setup
     *************************************/
    private void init()
    {
        // Inflating comes first because binding looks up the children this call adds.
        inflate(getContext(), R.layout.v3_tip_double_tap, this);
        // In the layout editor the fields stay null, so applyFonts must not run there.
        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyFonts();
        }
    }

    public void applyFonts()
    {
        tipLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        tapLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        detailLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
        // now underline and emphasize the highlighted text; it starts at 24 in our base strings
        SpannableString content = new SpannableString(tipDetailLabel.getText());
        // begin is inclusive and end (29) exclusive, so the span covers characters 24 to 28;
        // detail text shorter than 29 characters makes setSpan throw.
        int begin = 24;
        int end = 24+5;
        content.setSpan(new UnderlineSpan(), begin, end, 0);
        content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), begin, end, 0);
        content.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), begin, end, 0);
        // Setting the spanned copy is what makes the styling visible; the label's original text
        // object is not changed in place.
        tipDetailLabel.setText(content);
    }
}
