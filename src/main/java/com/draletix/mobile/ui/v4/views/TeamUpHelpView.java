/*
 * A help page shown through FlowManager. It binds its back button and labels on attach, sets the
 * body font on five labels, and goes back with a REMOVE animation when back is tapped. Binding
 * happens in onAttachedToWindow and unbinding in onDetachedFromWindow, so the label fields are
 * non-null only while the view is attached. Saved state covers only this view, wrapped in a Bundle
 * keyed by class name; child views are left out of save and restore.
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
public class TeamUpHelpView extends AutoRelativeLayout  implements FlowPage {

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

    /**
     * One Bundle is reused for every save, with the superclass state stored under this class's
     * name.
     */
    Bundle savedState = new Bundle();


    public TeamUpHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Puts this view into the framework's save and restore pass, which calls the overrides
        // below.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding must come before applyTypeface, which dereferences all five labels.
        ButterKnife.bind(this);

        if (!isInEditMode()) {
            applyTypeface();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ButterKnife.unbind(this);
    }

    @Override
    protected void finalize() {
        AppLog.debug("Splash view finalized");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();

        // onRestoreInstanceState reads the superclass state back with the same class-name key.
        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());

        return savedState;
    }

    public void applyTypeface() {

        tryLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tapLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));
        standDownLabel.setTypeface(Fonts.getTypeface(Fonts.BODY_FONT));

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

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves only this view's own state; the labels and button save nothing of their own.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public FlowManager.AnimationType getFlowEnterDirection() {
        // Entering uses ADD and leaving uses REMOVE, the same type that onBackClicked passes to
        // goBack.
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
        // Always true, so back navigation is never blocked on this page.
        return true;
    }

    @OnClick(R.id.backButton)
    public void onBackClicked(View view) {
        // Leaves the page through MainActivity's FlowManager instead of this view's own context.
        FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE);
    }
}
