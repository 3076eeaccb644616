/*
 * A help page in the flow navigation that shows a tip title and detail text with a back button.
 * Its views are bound on each attach and unbound on detach, and fonts are applied right after
 * binding. The back button pops the page with the plain REMOVE animation, the same one it reports
 * as its exit direction. Saved state wraps only this view's own state in a bundle, the same way
 * TeamUpView does.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class WWMHelpView extends AutoRelativeLayout implements FlowPage {
    Bundle stateBundle = new Bundle();
    @Bind(R.id.backButton)
    ImageButton backButton;

    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;

    @Bind(R.id.tipTitleLabel)
    TextView tipTitleLabel;

    public WWMHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this the framework skips onSaveInstanceState for this view.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bound here, so the fields are null before attach and after detach; applyFonts has to run
        // after this call.
        ButterKnife.bind(this);
        if (!isInEditMode()) {
            applyFonts();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ButterKnife.unbind(this);
    }

    @Override
    protected void finalize () {
        AppLog.debug("Splash view finalized");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // Stores the default state under this class's name; onRestoreInstanceState reads it back
        // by the same key.
        stateBundle.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return stateBundle;
    }

    @OnClick(R.id.backButton)
    public void onCloseClick(View address) {
        FlowManager manager = FlowManager.getFlowManager(MainActivity.getInstance());
        // Pops this page with REMOVE, the same type getFlowExitDirection returns.
        manager.goBack(FlowManager.AnimationType.REMOVE);
    }

    public void applyFonts() {
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipTitleLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) // implicit null check
        {
            Bundle bundle = (Bundle) state;
            // Unwraps the parcelable stored under the class name so the superclass receives its
            // own state.
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is frozen and thawed; child views' state is not kept.
        this.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        this.dispatchThawSelfOnly(container);
    }

    @Override
    public FlowManager.AnimationType getFlowEnterDirection() {
        return FlowManager.AnimationType.ADD;
    }

    @Override
    public FlowManager.AnimationType getFlowExitDirection() {
        return FlowManager.AnimationType.REMOVE;
    }

    @Override
    public void onFlowShown() {
    }

    @Override
    public void onFlowHidden() {
    }

    @Override
    public boolean allowsBackNavigation() {
        return true;
    }
}
