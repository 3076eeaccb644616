/*
 * Lets the user enter an e-mail address or skip the step, and either way moves the app to the next
 * screen. Views are bound on attach, where fonts are also set once, and unbound on detach. A
 * continue tap trims and checks the address and shows an error dialog when it is invalid.
 * Otherwise it hands the send to a background executor and navigates at once, without waiting for
 * the send to finish. Saved state covers this view only, wrapped in a Bundle under the class name.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.views.CustomTextView;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

/**
 * Asks the user for an e-mail address; a valid address is sent in the background on continue.
 */
@SuppressLint("NewApi")
public class EmailView extends AutoRelativeLayout
{
    // UI Control
    @Bind(R.id.enterEmailLabel)                             CustomTextView  enterEmailLabel;
    @Bind(R.id.emailLabel)                                  CustomTextView  emailLabel;
    @Bind(R.id.emailInput)                                  EditText        emailInput;

    @Bind(R.id.continueButton)                              Button          continueButton;
    @Bind(R.id.skipButton)                                  Button          skipButton;

    public static String emailAddressKey    = "USER_EMAIL_ADDRESS";
    private boolean emailHandled            = false;
    Bundle stateBundle 	                            = new Bundle();
    boolean typefacesApplied                        = false;

    public EmailView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        // Needed for onSaveInstanceState to be called at all; the framework also needs an id on
        // this view to store its state.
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

        // Skipped in the layout editor, so there the fields stay null and no fonts are set.
        if(!isInEditMode())
        {
            ButterKnife.bind(this);

            applyTypefaces();
        }
	}

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Clears the bound fields, so a click or typeface call made after detach would find them
        // null.
        ButterKnife.unbind(this);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        super.onSaveInstanceState();
        // The result of the first super call is discarded. The second is stored under the class
        // name, which is the key onRestoreInstanceState reads back.
        stateBundle.putParcelable(this.getClass().getName(), super.onSaveInstanceState());
        return (stateBundle);
    }

    public void applyTypefaces()
    {
        // Keeps fonts from being reapplied on every reattach. The flag is never reset, so this
        // runs once per view instance.
        if(!typefacesApplied)
        {
            typefacesApplied = true;

            enterEmailLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_TITLE));
            emailLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_LABEL));
            emailInput.setTypeface(Fonts.getTypeface(Fonts.FONT_REGULAR));

            skipButton.setTypeface(Fonts.getTypeface(Fonts.FONT_REGULAR));
            continueButton.setTypeface(Fonts.getTypeface(Fonts.FONT_BUTTON));
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if(state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            // Unwraps the state stored by onSaveInstanceState; any other state is passed to super
            // as it is.
            state = bundle.getParcelable(this.getClass().getName());
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Saves only this view's own state, not its children's, so the typed address is not kept
        // through this path.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        dispatchThawSelfOnly(container);
    }

    @OnClick(R.id.continueButton)
	public void onContinueClick(final View v)
	{
        if(validateEmail())
        {
            // Read again after validateEmail and trimmed the same way, so the address sent is the
            // one that passed the check.
            final String email = emailInput.getText().toString().trim();

            Application.getInstance().runOnExecutor(new Runnable()
            {
                @Override
                public void run()
                {
                    ServerApi.addMarketingEmail(email);
                }
            });

            // Runs right after the send is queued, not after it completes.
            MainActivity.getInstance().navigateToNextScreen(false);
        }
	}

    private boolean validateEmail()
    {
        boolean valid = true;
        String email = emailInput.getText().toString().trim();

        // On failure a one-button error dialog is shown, and onContinueClick does not navigate.
        if(AppUtils.isValidEmail(email) == false)
        {
            valid = false;

            AppUtils.showConfirmDialog("Error",
                    "Please enter a valid email address.",
                    null,
                    "OK",
                    null);
        }

        return valid;
    }

    @OnClick(R.id.skipButton)
    public void onSkipClick()
    {
        MainActivity.getInstance().navigateToNextScreen(false);
    }
}
