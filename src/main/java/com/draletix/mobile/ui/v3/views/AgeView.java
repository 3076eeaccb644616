/*
 * A two-digit numeric keypad for entering an age, built on AutoRelativeLayout. Digit key handlers
 * feed appendDigit, which fills secondDigit first and shifts it into firstDigit on the next press.
 * onBackButtonClick undoes that shift, and getAge combines the two fields, using -1 to mean empty.
 * Views are bound and fonts set when the view is attached to a window and unbound on detach, so
 * any handler that touches a label relies on the view being attached. onContinueClick saves the
 * age to the selected profile, the server and preferences, then moves on to the terms screen.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.v3.screens.TermsScreen;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class AgeView extends AutoRelativeLayout {


    @Bind(R.id.threeLabel)
    CustomTextView threeLabel;

    @Bind(R.id.fiveLabel)
    CustomTextView fiveLabel;

    @Bind(R.id.fourLabel)
    CustomTextView fourLabel;

    @Bind(R.id.sixLabel)
    CustomTextView sixLabel;

    @Bind(R.id.eightLabel)
    CustomTextView eightLabel;

    @Bind(R.id.sevenLabel)
    CustomTextView sevenLabel;

    @Bind(R.id.nineLabel)
    CustomTextView nineLabel;

    @Bind(R.id.zeroLabel)
    CustomTextView zeroLabel;

    @Bind(R.id.backButton)
    ImageButton backButton;

    @Bind(R.id.continueButton)
    Button continueButton;

    @Bind(R.id.enterAgeLabel)
    CustomTextView enterAgeLabel;

    @Bind(R.id.firstDigitLabel)
    CustomTextView firstDigitLabel;

    @Bind(R.id.secondDigitLabel)
    CustomTextView secondDigitLabel;

    @Bind(R.id.twoLabel)
    CustomTextView twoLabel;

    @Bind(R.id.oneLabel)
    CustomTextView oneLabel;

    /**
     * firstDigit is the tens digit and secondDigit the units digit, with -1 marking an empty slot.
     * Entry fills secondDigit first, so firstDigit is only ever set while secondDigit is set too.
     */
    private int firstDigit = -1;
    private int secondDigit = -1;


    /**
     * Reused on every save: each save overwrites the same superclass-state key in this one Bundle
     * and returns it.
     */
    Bundle stateBundle = new Bundle();
    /**
     * Set by the first applyTypefaces call, so fonts are applied once per instance even though the
     * view may be attached to a window many times.
     */
    boolean typefaceApplied = false;

    public AgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the framework call onSaveInstanceState for this view; the framework also needs the
        // view to have an id before it saves anything.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fields are bound here rather than in the constructor. They are null until the view is
        // attached, and null again once onDetachedFromWindow unbinds them.
        ButterKnife.bind(this);

        // The layout editor's preview skips font loading.
        if(!isInEditMode()){
            applyTypefaces();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ButterKnife.unbind(this);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is stored under this class's name as the key, which is the key
        // onRestoreInstanceState reads it back from.
        super.onSaveInstanceState();
        //Begin boxing
        stateBundle.putParcelable(getClass().getName(), super.onSaveInstanceState());
        //Continue adding values to be persisted here:
        return stateBundle;
    }

    public void applyTypefaces(){
        if(!typefaceApplied) {
            typefaceApplied = true;

            enterAgeLabel.setTypeface(Fonts.getTypeface(Fonts.enterAgeFont));
            continueButton.setTypeface(Fonts.getTypeface(Fonts.continueButtonFont));

            Typeface labelFontTypeface = Fonts.getTypeface(Fonts.labelFont);

            firstDigitLabel.setTypeface(labelFontTypeface);
            secondDigitLabel.setTypeface(labelFontTypeface);

            oneLabel.setTypeface(labelFontTypeface);
            twoLabel.setTypeface(labelFontTypeface);
            threeLabel.setTypeface(labelFontTypeface);
            fourLabel.setTypeface(labelFontTypeface);
            fiveLabel.setTypeface(labelFontTypeface);
            sixLabel.setTypeface(labelFontTypeface);
            sevenLabel.setTypeface(labelFontTypeface);
            eightLabel.setTypeface(labelFontTypeface);
            nineLabel.setTypeface(labelFontTypeface);
            zeroLabel.setTypeface(labelFontTypeface);

        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Unwraps the Bundle written by onSaveInstanceState; any other Parcelable goes to the
        // superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }


    /*
     * Saves and restores only this view's own state, not that of its children.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @OnClick(R.id.backButton)
    public void onBackButtonClick(){
        // Back removes the most recent digit by undoing appendDigit's shift. After 2 then 5 (first
        // 2, second 5), one press leaves second 2 with first empty, giving age 2. A second press
        // empties both, giving -1, and further presses change nothing.
        if(secondDigit != -1){
            if(firstDigit == -1){
                secondDigit = -1;
            }else{
                secondDigit = firstDigit;
                firstDigit = -1;
            }
        }

        // Both labels are redrawn, with "_" for an empty slot; appendDigit never writes "_", so
        // only this method puts the placeholder back.
        if(firstDigit != -1){
            firstDigitLabel.setText("" + firstDigit);
        }else{
            firstDigitLabel.setText("_");
        }

        if(secondDigit != -1){
            secondDigitLabel.setText("" + secondDigit);
        }else{
            secondDigitLabel.setText("_");
        }
    }

    @OnClick(R.id.continueButton)
    public void onContinueClick(){
        // With no digits entered, getAge returns -1, and that is the value logged, stored and
        // sent.
        int age =getAge();
        AppLog.debug("Age is: %d", age);

        final Profile profile = ProfileManager.getSelectedProfile();
        // Without a selected profile, only the preference is written. With one, the age is stored
        // on the profile as a string, and the server update is handed to Application's executor
        // instead of running inside the click handler.
        if(profile != null) {
            profile.setValue("age", "" + age);

            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    ServerApi.editProfile(profile, null);
                }
            });
        }

        Preferences.putInt("AK", age);

        // Navigation happens at once, without waiting for the executor's server call.
        FlowManager.getFlowManager(MainActivity.getInstance())
                .navigateTo(ScreenFactory.createScreen(new TermsScreen()), FlowManager.AnimationType.FORWARD_ANIMATE);
     }

     public int getAge(){
         // first 2 and second 5 give 2*10+5 = 25; only second set, e.g. 7, gives 7; both empty
         // gives -1. The result is therefore -1 or 0 to 99.
         if(secondDigit != -1) {
             if(firstDigit != -1){
                 return (firstDigit * 10) + secondDigit;
             }else{
                 return secondDigit;
             }
         }else{
             return -1;
         }
     }


    @OnClick(R.id.twoLabel)
    public void onTwoClick(){
        // Each digit key handler only passes its key's value to appendDigit; the binder connects
        // them to the views by id.
        appendDigit(2);
    }

    @OnClick(R.id.oneLabel)
    public void onOneClick(){
        appendDigit(1);
    }

    @OnClick(R.id.threeLabel)
    public void onThreeClick(){
        appendDigit(3);
    }

    @OnClick(R.id.fiveLabel)
    public void onFiveClick(){
        appendDigit(5);
    }

    @OnClick(R.id.fourLabel)
    public void onFourClick(){
        appendDigit(4);
    }

    @OnClick(R.id.sixLabel)
    public void onSixClick(){
        appendDigit(6);
    }

    @OnClick(R.id.eightLabel)
    public void onEightClick(){
        appendDigit(8);
    }

    @OnClick(R.id.sevenLabel)
    public void onSevenClick(){
        appendDigit(7);
    }

    @OnClick(R.id.nineLabel)
    public void onNineClick(){
        appendDigit(9);
    }

    @OnClick(R.id.zeroLabel)
    public void onZeroClick(){
        appendDigit(0);
    }


    public void appendDigit(int number){
        // The first press fills the units slot. The second moves that digit to the tens slot and
        // takes the new one as units, so 2 then 5 gives 25. Once both slots are full, further
        // digits are ignored until back clears one.
        if(secondDigit == -1){
            secondDigit = number;
        }else{
            if(firstDigit == -1){
                firstDigit = secondDigit;
                secondDigit = number;
            }
        }

        // Only filled slots are redrawn, so an empty slot keeps whatever text it already shows.
        if(firstDigit != -1){
            firstDigitLabel.setText("" + firstDigit);
        }

        if(secondDigit != -1){
            secondDigitLabel.setText("" + secondDigit);
        }


    }
}
