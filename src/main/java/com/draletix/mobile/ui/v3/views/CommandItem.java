/*
 * A row that shows one text title. Every constructor inflates the row layout into this view, binds
 * titleLabel and applies the label font. titleLabel is therefore ready as soon as construction
 * ends, and setDataSource can be called straight away.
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
import com.zhy.autolayout.AutoLinearLayout;

@SuppressLint("NewApi")
public class CommandItem extends AutoLinearLayout {


    @Bind(R.id.titleLabel)
    TextView titleLabel;

    public CommandItem(Context context) {
        super(context);
        init();
    }

    public CommandItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommandItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Inflation must come before binding, because bind looks titleLabel up among the children
        // added here.
        inflate(getContext(), R.layout.v3_command_item, this);

        ButterKnife.bind(this);

        applyTypeface();
    }

    public void applyTypeface(){
        titleLabel.setTypeface(Fonts.getTypeface(Fonts.labelFont));
    }

    public void setDataSource(String dataSource){
        titleLabel.setText(dataSource);
    }

}
