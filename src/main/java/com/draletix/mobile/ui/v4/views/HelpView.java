/*
 * Shows a pager of help tips that moves to the next tip every ten seconds, wraps from the last tip
 * to the first, and serves as a page in the app's flow navigation. Each attach binds the views;
 * the first attach also builds the pager, while later ones only restart the timer, and detaching
 * unbinds the views and stops the timer. The timer task, onPageSelected and
 * onPageScrollStateChanged share currentPage: a manual swipe restarts the ten-second wait, and
 * settling on the last page sets currentPage to -1 so the next tick lands on page 0. Saved state
 * is wrapped in a Bundle, and child state is not dispatched.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v3.views.CustomViewPager;
import com.draletix.mobile.ui.viewpagerindicator.CirclePageIndicator;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class HelpView extends AutoRelativeLayout implements ViewPager.OnPageChangeListener, FlowPage
{
    @Bind(R.id.tipsPager)
    CustomViewPager tipsPager;

    @Bind(R.id.indicatorLayout)
    AutoRelativeLayout indicatorLayout;

    @Bind(R.id.indicator)
    CirclePageIndicator indicator;

    ToyDevice profile;
    private HelpPagerAdapter pagerAdapter;

    /**
     * Guards setupViews so that re-attaching does not add a second adapter, a second page listener
     * and a second timer post.
     */
    public boolean initialized = false;

    /**
     * Reused on every save; onSaveInstanceState stores the superclass state in it under the class
     * name.
     */
    Bundle savedState = new Bundle();

    public HelpView(Context context, AttributeSet attrs)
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
        // Binding runs on every attach because onDetachedFromWindow unbinds; without it the fields
        // would be null when the view returns.
        ButterKnife.bind(this);

        if (!isInEditMode() && !initialized)
        {
            setupViews();
            initialized = true;
        }
        else if (!isInEditMode())
        {
            // Restarts the timer that onDetachedFromWindow cancelled; on the first attach
            // setupViews posts it instead.
            handler.postDelayed(autoAdvanceTask, 10000);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        ButterKnife.unbind(this);
        // Stops the self-reposting timer so it does not keep paging a detached view.
        handler.removeCallbacks(autoAdvanceTask);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        super.onSaveInstanceState();
        // The key is the class name; onRestoreInstanceState reads the same key to unwrap the
        // state.
        savedState.putParcelable(this.getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    public void setupViews()
    {

        profile = CharacterManager.getInstance().getCurrentToy();

        // Older versions show fewer help pages
        pageCount = 10;
        // With no current toy all ten pages are kept; a version code of 371 gives 8 pages, so
        // positions 8 and 9 are never requested.
        if (profile != null && profile.getAppVersionCode() < 372)
        {
            pageCount = 8;
        }

        pagerAdapter = new HelpPagerAdapter();
        tipsPager.setAdapter(pagerAdapter);
        tipsPager.setPagingEnabled(true);
        tipsPager.setCurrentItem(0);
        tipsPager.addOnPageChangeListener(this);
        indicator.setViewPager(tipsPager);
        // First timer post; each run posts itself again, so this starts one repeating chain.
        handler.postDelayed(autoAdvanceTask, 10000);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            // If the bundle holds nothing under the key, state becomes null before it reaches the
            // superclass.
            state = bundle.getParcelable(this.getClass().getName());
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Only this view's own state is frozen and thawed, so the help pages inside the pager
        // neither save nor restore state.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        dispatchThawSelfOnly(container);
    }

    class HelpPagerAdapter extends PagerAdapter
    {
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Positions 0 to 9 map in order to the help page classes; any other position leaves
            // view null.
            AutoRelativeLayout view = null;
            switch (position)
            {
                // Pages are built with the activity instance rather than the container's context.
                case 0: view = new HelpOneView(MainActivity.getInstance());
                    break;
                case 1: view = new HelpTwoView(MainActivity.getInstance());
                    break;
                case 2: view = new HelpThreeView(MainActivity.getInstance());
                    break;
                case 3: view = new HelpFourView(MainActivity.getInstance());
                    break;
                case 4: view = new HelpFiveView(MainActivity.getInstance());
                    break;
                case 5: view = new HelpSevenView(MainActivity.getInstance());
                    break;
                case 6: view = new HelpEightView(MainActivity.getInstance());
                    break;
                case 7: view = new HelpNineView(MainActivity.getInstance());
                    break;
                case 8: view = new HelpTenView(MainActivity.getInstance());
                    break;
                case 9: view = new HelpElevenView(MainActivity.getInstance());
                    break;
            }
            container.addView(view);
            return view;
        }

        @Override
        public int getCount()
        {
            // Read on each call, so the choice of 8 or 10 made in setupViews bounds both the pager
            // and the indicator.
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            // Each page object is its own view, so an identity comparison is enough.
            return view == (View) o;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    private int currentPage = 0;
    private int pageCount = 10;

    // Advances to the next tip every ten seconds
    public Runnable autoAdvanceTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Posting again before advancing keeps the chain alive even when setCurrentItem
                // throws and the exception is only logged.
                handler.postDelayed(autoAdvanceTask,10000);
                // After a wrap, currentPage goes from -1 to 0 here and the pager returns to the
                // first tip.
                currentPage++;
                tipsPager.setCurrentItem(currentPage);
            }
            catch(Exception exception)
            {
                AppLog.debug(exception);
            }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        currentPage = position;
        // Removing and then posting again restarts the ten-second wait after any selection,
        // including the timer's own advance.
        handler.removeCallbacks(autoAdvanceTask);
        handler.postDelayed(autoAdvanceTask, 10000);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        try
        {
            // On the last page, wrap around so the next advance shows the first page
            if (currentPage == pageCount - 1 && state == ViewPager.SCROLL_STATE_IDLE)
            {
                // With 10 pages, settling idle on position 9 sets -1, which the next tick
                // increments to 0; the idle check waits until a swipe or an advance has finished.
                currentPage = - 1;
            }
        }
        catch(Exception exception)
        {
            AppLog.debug(exception);
        }
    }

    @Override
    public FlowManager.AnimationType getFlowEnterDirection()
    {
        // The enter and exit animations are both leftward, and onBackClicked uses the same exit
        // animation.
        return FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE;
    }

    @Override
    public FlowManager.AnimationType getFlowExitDirection()
    {
        return FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
    }

    @Override
    public void onFlowShown()
    {

    }

    @Override
    public void onFlowHidden()
    {

    }

    @Override
    public boolean allowsBackNavigation()
    {
        return true;
    }

    @OnClick(R.id.backButton)
    public void onBackClicked(View view)
    {
        // Goes back through the flow manager of the activity instance, with the exit animation
        // this page reports.
        FlowManager.getFlowManager(MainActivity.getInstance())
            .goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }
}
