/*
 * A help screen of text labels with a back button, shown through FlowManager with plain add and
 * remove animations. Views are bound each time the view is attached to a window and unbound on
 * detach. applyStyle then sets the body font on all seven labels. Saved state covers only this
 * view, wrapped in a Bundle keyed by the class name.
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
public class HangOutHelpView extends AutoRelativeLayout implements FlowPage {

    @Bind(R.id.backButton)
    ImageButton backButton;
    @Bind(R.id.tipDetailLabel)
    TextView tipDetailLabel;
    @Bind(R.id.tapLabel)
    TextView tapLabel;
    @Bind(R.id.standDownLabel)
    TextView standDownLabel;
    @Bind(R.id.tryLabel)
    TextView tryLabel;
    @Bind(R.id.tipSecDetailLabel)
    TextView tipSecDetailLabel;
    @Bind(R.id.standDownLabel2)
    TextView standDownLabel2;
    @Bind(R.id.standDownLabel3)
    TextView standDownLabel3;

    /**
     * Reused on every save; onSaveInstanceState puts the parent's state into it under the class
     * name.
     */
    Bundle savedState = new Bundle();

    public HangOutHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets onSaveInstanceState run for this view; the framework also needs the view to have an
        // id.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding comes before the edit-mode check, so the fields are set in the layout editor
        // too; only styling is skipped there.
        ButterKnife.bind(this);
        if (!isInEditMode()) {
            applyStyle();
        }

    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the fields on every detach, so the next attach must bind again before applyStyle
        // runs.
        ButterKnife.unbind(this);
    }



    @Override
    protected void finalize() {
        AppLog.debug("Splash view finalized");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        savedState.putParcelable(getClass().getName(),
                super.onSaveInstanceState());
        return savedState;
    }


    /**
     * Needs the fields bound, which onAttachedToWindow does just before calling this. It is
     * public, so a caller can reapply the fonts while the view is attached.
     */
    public void applyStyle() {
        tryLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tapLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        standDownLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        standDownLabel2.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        standDownLabel3.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Unwraps the Bundle written by onSaveInstanceState using the class-name key. Any other
        // Parcelable goes to the parent as it is.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(getClass().getName());
        }

        super.onRestoreInstanceState(state);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ViewGroup#dispatchFreezeSelfOnly(android.util.SparseArray)
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view, so the child labels save nothing and their text comes from the
        // layout again.
        dispatchFreezeSelfOnly(container);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ViewGroup#dispatchThawSelfOnly(android.util.SparseArray)
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Matches dispatchSaveInstanceState, so children are not asked to restore state that was
        // never saved for them.
        dispatchThawSelfOnly(container);
    }

    @Override
    public FlowManager.AnimationType getFlowEnterDirection() {
        // Pairs with REMOVE on exit, and onBackClicked also passes REMOVE, so going back uses this
        // page's own exit animation.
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

    @OnClick(R.id.backButton)
    public void onBackClicked(View view) {
        // Asks the FlowManager for MainActivity's instance to go back; the clicked view passed in
        // is not used.
        FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE);

    }
}
