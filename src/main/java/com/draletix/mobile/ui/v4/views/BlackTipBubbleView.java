/*
 * Shows a tip in a bubble that plays an activity on the current toy when tapped. setTip supplies
 * both the text and the id later passed unchanged to playActivity; the label font is the tip font
 * by default and can be replaced or resized.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

@SuppressLint("NewApi")
public class BlackTipBubbleView extends AutoRelativeLayout {

  @Bind(R.id.tipLabel) CustomTextView tipLabel;
  @Bind(R.id.bubbleButton) AutoLinearLayout bubbleButton;

  private String packId;

  public BlackTipBubbleView(Context context) {
    super(context);
    init();
  }

  public BlackTipBubbleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BlackTipBubbleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    inflate(getContext(), R.layout.v4_black_tip_bubble, this);

    if (!isInEditMode()) {
      ButterKnife.bind(this);

      applyTypeface();
    }
  }

  public void applyTypeface() {
    tipLabel.setTypeface(Fonts.getTypeface(Fonts.TIP_FONT));
  }

  public void setTypeface(Typeface typeface) {
    tipLabel.setTypeface(typeface);
  }

  public void setTip(String text, String packId) {
    tipLabel.setText(text);
    this.packId = packId;
  }

  /**
   * Scales size against screen width through AutoUtils and applies it in raw pixels, so callers
   * pass design width units, not sp.
   */
  public void setTextSize(int size) {
    int newSize = AutoUtils.getPercentWidthSize(size);
    tipLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
  }

  /**
   * With no current toy the tap does nothing; a disconnected toy gets an error dialog. Unlike the
   * pack tile, packId is played as given, without a pack. prefix.
   */
  @SuppressWarnings("unused")
  @OnClick(R.id.bubbleButton)
  public void onBubbleClicked() {
    AppLog.debug("check bubbleButton");

    ToyDevice currentToy = CharacterManager.getInstance().getCurrentToy();
    if (currentToy != null) {
      if (currentToy.isConnected()) {
        currentToy.playActivity(packId);
      } else {
        AppUtils.showConfirmDialog("Error", getResources().getString(R.string.toy_not_connected_msg), null, getResources().getString(R.string.ok), null);
      }
    }
  }
}
