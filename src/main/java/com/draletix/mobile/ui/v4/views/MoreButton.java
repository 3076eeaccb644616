/*
 * A compound button that inflates its own layout into itself, binds nextButton, applies the button
 * font and, when tapped, pushes MoreOptionsScreen through the activity's FlowManager.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.v3.screens.MoreOptionsScreen;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class MoreButton extends AutoRelativeLayout {

    @Bind(R.id.nextButton)
    Button nextButton;

    public MoreButton(Context context) {
        super(context);
        init();
    }

    public MoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MoreButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so the layout is inflated at construction rather than on
     * attach. In a layout editor, binding and font setup are skipped and nextButton stays null.
     */
    private void init() {

        inflate(getContext(), R.layout.v4_more_button, this);

        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyTypeface();
        }

    }

    public void applyTypeface() {
        nextButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON_FONT));
    }

    @OnClick(R.id.nextButton)
    public void  onNextClicked(View view) {
        // The FlowManager comes from the MainActivity singleton, not from this view's context; the
        // new screen slides in with ADD_LEFT_IN_ANIMATE.
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new MoreOptionsScreen(), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }
}
