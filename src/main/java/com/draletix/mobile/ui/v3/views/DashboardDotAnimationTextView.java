/*
 * A text label followed by animated trailing dots. setTextAndAnimate sets the text and then starts
 * or stops a loop in which dotsRunnable reposts itself on the main-thread handler every second,
 * stepping the dots through a cycle. The started and stopped flags outlive detaching. The pending
 * post is removed on detach, and on reattach the loop resumes only if it was started and has not
 * been stopped since.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

@SuppressLint("NewApi")
public class DashboardDotAnimationTextView extends AutoRelativeLayout{

    @Bind(R.id.primaryLabel)
    CustomTextView primaryLabel;

    @Bind(R.id.dotsLabel)
    CustomTextView dotsLabel;


    /**
     * Selects the text of the next run: 0 shows no dots, 1 one, 2 two and 3 three, after which it
     * wraps to 0, so one full cycle takes four one-second steps.
     */
    private int dotIndex = 0;
    private String noDots = "";
    private String oneDot = ".";
    private String twoDots = "..";
    private String threeDots = "...";


    /**
     * Bound to the main looper, so dotsRunnable runs on the UI thread, where dotsLabel may be
     * changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean stopped = false;

    private boolean started = false;

    private Runnable dotsRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                String labelText = null;
                // Each branch picks the text for the current index and advances it, and index 3
                // resets to 0, so every index from 0 to 3 yields a text.
                if(dotIndex == 0){
                    dotIndex += 1;
                    labelText = noDots;

                }else if(dotIndex == 1){
                    dotIndex += 1;
                    labelText = oneDot;

                }else if(dotIndex == 2){
                    dotIndex += 1;
                    labelText = twoDots;

                }else if(dotIndex == 3){
                    dotIndex = 0;
                    labelText = threeDots;
                }

                dotsLabel.setText(labelText);

                // Rescheduling depends on stopped, so stopDotAnimation ends the loop after the run
                // that is already queued or running.
                if(!stopped) {
                    handler.postDelayed(dotsRunnable, 1000);
                }

            }catch(Exception ex){
                AppLog.warn(ex);
            }
        }
    };


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Restarts the loop that onDetachedFromWindow paused by removing its pending post; the
        // removeCallbacks first keeps only one post queued.
        if(started && !stopped) {
            handler.removeCallbacks(dotsRunnable);
            handler.postDelayed(dotsRunnable, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(dotsRunnable);

        super.onDetachedFromWindow();
    }

    public DashboardDotAnimationTextView(Context context) {
        super(context);

        init();
    }

    public DashboardDotAnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DashboardDotAnimationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init(){
        inflate(getContext(), R.layout.v3_dashboard_dot_animation_textview, this);

        // Binding and font setup are skipped in the layout editor's preview, so the label fields
        // stay null there.
        if(! isInEditMode()){

            ButterKnife.bind(this);

            applyTypeface();
        }


    }

    public void applyTypeface(){

    }

    public void setTypeface(Typeface fontTypeface){

        primaryLabel.setTypeface(fontTypeface);
        dotsLabel.setTypeface(fontTypeface);

    }


    public void setTextSize(int textSize){

        // The given size is converted with AutoUtils.getPercentWidthSize and applied in raw
        // pixels, so Android does not scale it a second time by density.
        int scaledTextSize = AutoUtils.getPercentWidthSize(textSize);

        primaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
        dotsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
    }


    public void setTextAndAnimate(String labelText, boolean animate){
        primaryLabel.setText(labelText);

        // Passing false also hides the dots label, not just the animation.
        if(animate){
            this.startDotAnimation();
        }else{
            this.stopDotAnimation();
        }
    }

    public void stopDotAnimation(){
        try{

            // started stays true here, but onAttachedToWindow checks stopped as well, so a stopped
            // loop is not resumed on reattach.
            this.stopped = true;

            dotsLabel.setVisibility(View.GONE);

            handler.removeCallbacks(dotsRunnable);
        }catch(Exception ex){
            AppLog.warn(ex);
        }
    }

    public void startDotAnimation(){
        try{

            // started is only set here, so onAttachedToWindow restarts nothing for a view that has
            // never animated.
            this.stopped = false;
            this.started = true;

            dotsLabel.setVisibility(View.VISIBLE);

            // Avoid running several animation loops at once when started repeatedly.
            handler.removeCallbacks(dotsRunnable);
            handler.postDelayed(dotsRunnable, 1000);

        }catch(Exception ex){
            AppLog.warn(ex);
        }
    }
}
