/*
 * Shows a text label followed by a second label whose dots advance once a second while animation
 * is on. setTextAndAnimate sets the text, then starts or stops the cycle. startDots and stopDots
 * flip the stopped flag and post or cancel a single runnable on a main-looper handler. The
 * runnable reposts itself only while stopped is false. Detaching cancels the pending tick, and
 * reattaching reposts it if the animation is still on.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

@SuppressLint("NewApi")
public class DotAnimationTextView  extends AutoRelativeLayout {

    @Bind(R.id.primaryLabel)             	                                    CustomTextView primaryLabel;
    @Bind(R.id.dotsLabel)             	                                          CustomTextView dotsLabel;

    /**
     * Index of the next frame, from 0 to 3. stopDots leaves it unchanged, so a restart continues
     * from the frame where the animation stopped.
     */
    private int animationStep	= 0;
    private String baseText		= "";
    private String oneDot   	= ".";
    private String twoDots  	= "..";
    private String threeDots	= "...";

    /**
     * Bound to the main looper, so the runnable updates dotsLabel on the UI thread whichever
     * thread calls startDots.
     */
    private Handler handler	    = new Handler(Looper.getMainLooper());

    /**
     * Starts true, so nothing animates until startDots runs; the runnable reads it to decide
     * whether to repost itself.
     */
    private boolean stopped = true;
    
    public DotAnimationTextView(Context context) {
        super(context);
        init();
    }

    public DotAnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public DotAnimationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    	// Inflates the layout into this view before binding. In the layout editor binding is
    	// skipped, so both labels stay null there.
    	inflate(getContext(), R.layout.v3_dot_animation_textview, this);
        if(!isInEditMode())
        {
            ButterKnife.bind(this);
            onViewsBound();
        }
    }

    /**
     * Called once after binding; it is empty here and can be overridden by a subclass.
     */
    public void onViewsBound() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes only an animation that was still on when the view was detached. The removal
        // first keeps a tick that is still queued from being doubled.
        if(!stopped)
        {
            handler.removeCallbacks(dotsRunnable);
            handler.postDelayed(dotsRunnable, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(dotsRunnable);
        super.onDetachedFromWindow();
    }

    public void setTypeface(Typeface type)
    {
        primaryLabel.setTypeface(type);
        dotsLabel.setTypeface(type);
    }
    
    public void setTextAndAnimate(String text, boolean animate)
    {
    	primaryLabel.setText(text);
    	if(animate)
    	{
    		startDots();
    	}
    	else
    	{
    		stopDots();
    	}
    }
    
    public void setTextSize(int sizeInPX)
    {
    	// Scales the given pixel size with AutoUtils for the current screen, then applies it as
    	// raw pixels to both labels so the text and the dots stay the same height.
    	int fixedSize = AutoUtils.getPercentWidthSize(sizeInPX);
    	primaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fixedSize);
    	dotsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fixedSize);    	
    }

    // Cycles the dots label through "", ".", ".." and "..." once a second
    private Runnable dotsRunnable =  new Runnable()
    {
		public void run()
		{
			try
			{
				String text = null;
				
				// Example: starting at step 0, ticks at 1, 2, 3 and 4 seconds show baseText, ".",
				// ".." and "...", and the step is then back at 0, giving a four-second cycle.
				if(animationStep == 0)
				{
					animationStep++;
					text = baseText;
				}
				else if(animationStep == 1)
				{
					animationStep++;
					text = oneDot;
				}
				else if(animationStep == 2)
				{
					animationStep++;
					text = twoDots;
				}
				else if(animationStep == 3)
				{
					animationStep = 0;
					text = threeDots;
				}
                
				dotsLabel.setText(text);
				// The chain continues only while not stopped; stopDots also removes any tick that
				// is already queued.
				if(!stopped)
                 	handler.postDelayed(dotsRunnable, 1000);

			}
			catch (Exception e)
			{
                AppLog.warn(e);
			}
		}
    };

    public void stopDots()
    {
        try
        {
            stopped = true;
            // INVISIBLE rather than GONE keeps the space the dots take in the layout.
            dotsLabel.setVisibility(INVISIBLE);
            handler.removeCallbacks(dotsRunnable);
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }
    }

    public void startDots()
    {
        try
        {
            stopped = false;
            dotsLabel.setVisibility(VISIBLE);

            // Removing first keeps a single tick chain even when startDots is called while already
            // animating. The first new frame appears one second later.
            handler.removeCallbacks(dotsRunnable);
            handler.postDelayed(dotsRunnable, 1000);
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }
    }
}
