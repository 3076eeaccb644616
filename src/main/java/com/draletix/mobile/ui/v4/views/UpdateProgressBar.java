/*
 * A progress bar with a percentage label, a primary text line and an animated trailing-dots label.
 * Callers set the primary text with or without dots and push progress values directly, or let
 * animateProgress sweep the bar from 80 to 99. They finish with setProgressComplete, which stops
 * the sweep and the dots and switches the bar to its completed drawable. The dots run as a
 * self-reposting runnable on a main-looper handler, steered by the dotsVisible and dotsStopped
 * flags, and detach and attach pause and resume it.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.nineoldandroids.animation.ValueAnimator;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class UpdateProgressBar extends AutoRelativeLayout {
    @Bind(R.id.progressLabel)
    CustomTextView progressLabel;

    @Bind(R.id.primaryLabel)
    CustomTextView primaryLabel;

    @Bind(R.id.dotsLabel)
    CustomTextView dotsLabel;

    @Bind(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Next dots step, cycling 0 to 3; the ticker advances it as it picks the matching string.
     */
    private int dotIndex = 0;

    private String noDots = "";
    private String oneDot = ".";
    private String twoDots = "..";
    private String threeDots = "...";

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * dotsStopped tells a running ticker not to repost; dotsVisible records that startDots ran and
     * keeps updatePrimaryText from starting a second ticker.
     */
    private boolean dotsStopped = false;
    private boolean dotsVisible = false;

    /**
     * Shows one step per second: "", ".", "..", "..." and then "" again. Example: at dotIndex 3 it
     * shows three dots and resets the index to 0.
     */
    private Runnable dotsTicker = new Runnable() {
        @Override
        public void run() {
            try {
                String newDotString = null;
                if (dotIndex == 0) {
                    dotIndex++;
                    newDotString = noDots;
                } else if (dotIndex == 1) {
                    dotIndex++;
                    newDotString = oneDot;
                } else if (dotIndex == 2) {
                    dotIndex++;
                    newDotString = twoDots;
                } else if (dotIndex == 3) {
                    dotIndex = 0;
                    newDotString = threeDots;
                }
                dotsLabel.setText(newDotString);
                // Reposts itself while dots are active; stopDots both sets the flag and removes
                // the pending post.
                if (!dotsStopped) {
                    handler.postDelayed(dotsTicker, 1000);
                }
            } catch (Exception e) {
                AppLog.warn(e);
            }
        }
    };

    public UpdateProgressBar(Context context) {
        super(context);
        init();
    }
    public UpdateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public UpdateProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        // Inflates the layout into this view and binds at once, so the setters work right after
        // construction; in the layout editor the fields stay unbound and fonts are skipped.
        inflate(getContext(), R.layout.v4_update_progressbar, this);
        if (!isInEditMode()) {
            ButterKnife.bind(this);
            applyFonts();
        }
    }

    public void applyFonts() {
        primaryLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        dotsLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        progressLabel.setTypeface(Fonts.getTypeface(Fonts.LIGHT_FONT));
    }

    public void setPrimaryText(String text, boolean hasDots) {
        updatePrimaryText(text, hasDots);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // The label shows the integer with a percent sign, so 42 becomes "42%".
        progressLabel.setText(String.format("%d%%", progress));
    }

    public void setProgressComplete(String completeText) {
        // Cancelling first keeps a running sweep from overwriting the 100% set below.
        cancelProgressAnimation();
        updatePrimaryText(completeText, false);
        progressLabel.setText("100%");
        // The completed drawable replaces the normal one before setProgress(100), so the full bar
        // is drawn with it.
        Drawable completedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.v4_update_progressbar_complete_bg);
        progressBar.setProgressDrawable(completedDrawable);
        progressBar.setProgress(100);
    }

    public void updatePrimaryText(String primaryText, boolean hasDots) {
        primaryLabel.setText(primaryText);
        if (hasDots) {
            // When the dots already run, only the text changes, so this call does not post a
            // second ticker chain.
            if (!dotsVisible) {
                startDots();
            }
        } else {
            stopDots();
        }
    }

    public void stopDots() {
        try {
            dotsVisible = false;
            dotsStopped = true;
            dotsLabel.setVisibility(View.GONE);
            // Removing the pending post stops the ticker now rather than after its next run.
            handler.removeCallbacks(dotsTicker);
        } catch(Exception e) {
            AppLog.warn(e);
        }
    }

    public void startDots() {
        try {
            dotsVisible = true;
            dotsStopped = false;
            dotsLabel.setVisibility(View.VISIBLE);
            // The first step appears after one second, not immediately.
            handler.postDelayed(dotsTicker, 1000);
        } catch(Exception e) {
            AppLog.warn(e);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the ticker after detach removed it; removing before posting keeps a single
        // chain.
        if (dotsVisible && !dotsStopped) {
            handler.removeCallbacks(dotsTicker);
            handler.postDelayed(dotsTicker, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticker while detached but leaves the flags as they are, so attach can resume
        // it.
        handler.removeCallbacks(dotsTicker);
        super.onDetachedFromWindow();
    }

    ValueAnimator progressAnimator = null;

    public void animateProgress(int duration) {
        cancelProgressAnimation();
        // Sweeps the bar from 80 to 99 over the given duration, easing out; it stops short of 100,
        // which setProgressComplete sets.
        progressAnimator = ValueAnimator.ofInt(80, 99);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new FastOutSlowInInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                AppLog.error("Setup: Mapped software Install Progress: [%d-%d] %d", 80, 99, animatedValue);
                progressBar.setProgress(animatedValue);
                progressLabel.setText(String.format("%d%%", animatedValue));
            }
        });
        progressAnimator.start();
    }

    /**
     * For a started sweep, drops its update listeners so it no longer changes the bar and forgets
     * it; an animator that has not started is kept.
     */
    public void cancelProgressAnimation() {
        if (progressAnimator != null) {
            if (progressAnimator.isStarted()) {
                progressAnimator.removeAllUpdateListeners();
                progressAnimator = null;
            }
        }
    }
}
