/*
 * A help page in the app's flow navigation that shows instructions, goes back on its back button
 * and opens a troubleshooting web page in a TermsWebViewScreen. Its fields are bound each time it
 * attaches to a window and unbound on detach, so the labels and buttons are only usable while
 * attached. Saved state holds only the view's own state, wrapped in a Bundle under the class name.
 * Children are neither frozen nor thawed.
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
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v3.screens.TermsWebViewScreen;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
public class TurnOnHelpView extends com.zhy.autolayout.AutoRelativeLayout implements FlowPage, TermsWebView.ExitListener {
    /**
     * The title id comes from the autolayout library's R, not the app's.
     */
    @Bind(com.zhy.autolayout.R.id.title)
    TextView titleLabel;

    @Bind(R.id.waitLabel)
    TextView waitLabel;

    @Bind(R.id.holdDeviceLabel)
    TextView holdDeviceLabel;

    @Bind(R.id.pressButtonLabel)
    TextView pressButtonLabel;

    @Bind(R.id.backButton)
    ImageButton backButton;

    @Bind(R.id.troubleshootingButton)
    Button troubleshootingButton;

    Bundle stateBundle = new Bundle();


    /**
     * Only the XML-inflation constructor exists, so the view is created from a layout rather than
     * in code. Saving is enabled so the state methods below run.
     */
    public TurnOnHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSaveEnabled(true);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }


    /**
     * Binding happens here rather than at construction, so applyTypeface, which dereferences every
     * bound field, must follow it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ButterKnife.bind(this);
        if (!this.isInEditMode()) {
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

    /**
     * The superclass state is put into the reused stateBundle, keyed by the class's full name;
     * onRestoreInstanceState reads it back by the same key.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        stateBundle.putParcelable(this.getClass().getName(), super.onSaveInstanceState());
        return stateBundle;
    }

    public void applyTypeface() {
        titleLabel.setTypeface(Fonts.getTypeface(Fonts.TITLE));
        waitLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        holdDeviceLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        pressButtonLabel.setTypeface(Fonts.getTypeface(Fonts.BODY));
        troubleshootingButton.setTypeface(Fonts.getTypeface(Fonts.BUTTON));
    }

    /**
     * A state that is not a Bundle is passed to the superclass unchanged.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(this.getClass().getName());

        }
        super.onRestoreInstanceState(state);
    }

    // Only this view's own state is saved and restored, not its children's.
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public FlowManager.AnimationType getFlowEnterDirection() {
        return FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE;
    }

    @Override
    public FlowManager.AnimationType getFlowExitDirection() {
        return FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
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

    /**
     * Goes back with the same remove-left-out animation that getFlowExitDirection reports.
     */
    @OnClick(R.id.backButton)
    public void onBackClick(View v) {
        FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    /**
     * This view is passed as the screen's exit listener, so the web view reports back through
     * onExit.
     */
    @OnClick(R.id.troubleshootingButton)
    public void onTroubleshootingClick() {
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new TermsWebViewScreen("https://support.example/category/troubleshooting", TurnOnHelpView.this), FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE);

    }


    /**
     * Empty, so returning from the web page triggers no work in this view.
     */
    @Override
    public void onExit() {

    }

}
