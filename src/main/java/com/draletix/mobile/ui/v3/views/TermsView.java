/*
 * Shows the terms screen: a label, two link buttons and a continue button. On each attach it binds
 * its child views and, outside the layout editor, sets their typefaces once. On detach it unbinds
 * them. The link buttons push a web view screen through FlowManager, and continue branches on a
 * stored preference. Saved state holds only this view's own state, wrapped in a bundle under the
 * class name, and restore unwraps the same key.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.Preferences;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.v3.screens.EmailScreen;
import com.draletix.mobile.ui.v3.screens.TermsWebViewScreen;
import com.draletix.mobile.ui.views.CustomTextView;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class TermsView extends AutoRelativeLayout
{
    @Bind(R.id.termsLabel)
    CustomTextView termsLabel;
    @Bind(R.id.termsButton)
    Button termsButton;
    @Bind(R.id.privacyButton)
    Button privacyButton;
    @Bind(R.id.continueButton)
    Button continueButton;
    /**
     * Reused on every save, so each save overwrites the single entry stored under the class name.
     */
    Bundle savedState = new Bundle();
    /**
     * Keeps applyFonts to a single run on the first attach, even though the view may be attached
     * and detached many times.
     */
    boolean initialized = false;

    public TermsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Binding happens here rather than in the constructor, so the fields are null until the
        // first attach and again after each detach.
        ButterKnife.bind(this);
        if (!isInEditMode()) {
            applyFonts();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        ButterKnife.unbind(this);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        super.onSaveInstanceState();
        // The superclass state goes under the class name so that onRestoreInstanceState can take
        // it back out with the same key.
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    public void applyFonts()
    {
        if (!initialized) {
            initialized = true;
            termsLabel.setTypeface(Fonts.getTypeface(Fonts.LABEL_FONT));
            termsButton.setTypeface(Fonts.getTypeface(Fonts.LINK_FONT));
            privacyButton.setTypeface(Fonts.getTypeface(Fonts.LINK_FONT));
            continueButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON_FONT));
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        Bundle bundle;
        if (state instanceof Bundle) {
            bundle = (Bundle)state;
            // A state that is not a Bundle is passed to the superclass unchanged.
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Freezes only this view's own state, so the labels and buttons store none of their own;
        // restore skips them in the same way.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        dispatchThawSelfOnly(container);
    }

    /*************************************
     * Click Actions
     ************************************/
    @OnClick(R.id.termsButton)
    public void onTermsClicked()
    {
        FlowManager.getFlowManager(MainActivity.getInstance())
                .navigateTo(new TermsWebViewScreen("https://www.toymaker.example/terms", null), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }
    @OnClick(R.id.privacyButton)
    public void onPrivacyClicked()
    {
        FlowManager.getFlowManager(MainActivity.getInstance())
                .navigateTo(new TermsWebViewScreen("https://www.toymaker.example/privacy/spiderman", null), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);
    }
    @OnClick(R.id.continueButton)
    public void onContinueClicked()
    {

        // A stored "AK" value of 14 or more opens the email screen with a forward animation. A
        // value of 13 or less hands off to MainActivity.navigateToNextScreen(false).
        if (Preferences.getInt("AK") > 13) {
            FlowManager.getFlowManager(MainActivity.getInstance())
                    .navigateTo(ScreenFactory.createScreen(new EmailScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
        }
        else {
            MainActivity.getInstance().navigateToNextScreen(false);
        }
    }
}
