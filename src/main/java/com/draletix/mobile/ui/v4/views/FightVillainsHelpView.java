/*
 * Help page shown through FlowManager: it binds its children on attach, applies the help font to
 * the five labels, and goes back with the REMOVE animation when the back button is tapped. Saved
 * state keeps only this view's own superclass state, wrapped in a Bundle under the class name,
 * while its children neither save nor restore anything.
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
public class FightVillainsHelpView extends AutoRelativeLayout implements FlowPage {

  @Bind(R.id.backButton) ImageButton backButton;
  @Bind(R.id.tipDetailLabel) TextView tipDetailLabel;
  @Bind(R.id.tapLabel) TextView tapLabel;
  @Bind(R.id.standDownLabel) TextView standDownLabel;
  @Bind(R.id.tryLabel) TextView tryLabel;
  @Bind(R.id.tipSecDetailLabel) TextView tipSecDetailLabel;

  /**
   * One Bundle reused for every save; each save overwrites the same key.
   */
  Bundle savedState = new Bundle();

  public FightVillainsHelpView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    // Saving is enabled so onSaveInstanceState is called; binding waits for onAttachedToWindow.
    setSaveEnabled(true);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Bound on each attach and unbound on detach, so the fields are set only in between; binding
    // runs even in edit mode, fonts do not.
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
    AppLog.info("Splash view finalized");
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    super.onSaveInstanceState();
    // The superclass state goes under the class name, the key onRestoreInstanceState reads back.
    savedState.putParcelable(this.getClass().getName(), super.onSaveInstanceState());
    return savedState;
  }

  public void applyTypeface() {
    tryLabel.setTypeface(Fonts.getTypeface(Fonts.HELP_FONT));
    tapLabel.setTypeface(Fonts.getTypeface(Fonts.HELP_FONT));
    tipDetailLabel.setTypeface(Fonts.getTypeface(Fonts.HELP_FONT));
    tipSecDetailLabel.setTypeface(Fonts.getTypeface(Fonts.HELP_FONT));
    standDownLabel.setTypeface(Fonts.getTypeface(Fonts.HELP_FONT));
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // A Bundle is unwrapped by the class-name key; any other state is passed on unchanged.
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      state = bundle.getParcelable(this.getClass().getName());
    }
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
    // Freezing only this view keeps the children out of the container, so their state is neither
    // saved nor restored.
    dispatchFreezeSelfOnly(container);
  }

  @Override
  protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    dispatchThawSelfOnly(container);
  }

  @Override
  public FlowManager.AnimationType getFlowEnterDirection() {
    // ADD on entry and REMOVE on exit, the same animation onBackClicked passes to goBack.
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

  @SuppressWarnings("unused")
  @OnClick(R.id.backButton)
  public void onBackClicked(View v) {
    // Uses the flow manager tied to the main activity's current instance.
    FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE);
  }
}
