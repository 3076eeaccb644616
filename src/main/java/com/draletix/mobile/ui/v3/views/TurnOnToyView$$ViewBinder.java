/*
 * Binds TurnOnToyView's @Bind fields to its views and wires its two click handlers. bind looks up
 * each view by id with findRequiredView, which fails when the id is absent, then casts it to the
 * field's type; the string argument names the field for that failure message. helpButton and
 * cancelButton get DebouncingOnClickListener instances that forward to onHelpClick and
 * onCancelClick. unbind sets all seven fields back to null and leaves the click listeners on the
 * views.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.draletix.mobile.ui.views.CustomTextView;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

public class TurnOnToyView$$ViewBinder<T extends TurnOnToyView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.turnOnLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.turnOnLabel, "field 'turnOnLabel'"), R.id.turnOnLabel, "field 'turnOnLabel'");
    target.successLabel = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.successLabel, "field 'successLabel'"), R.id.successLabel, "field 'successLabel'");
    target.powerOnLabel = (DotAnimationTextView) finder.castView((View) finder.findRequiredView(source, R.id.powerOnLabel, "field 'powerOnLabel'"), R.id.powerOnLabel, "field 'powerOnLabel'");
    target.spidyBg = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.spidyBg, "field 'spidyBg'"), R.id.spidyBg, "field 'spidyBg'");
    // The view is kept in a local so one lookup serves both the field assignment and the click
    // listener.
    View helpButtonView = (View) finder.findRequiredView(source, R.id.helpButton, "field 'helpButton' and method 'helpButton'");
    target.helpButton = (ImageButton) finder.castView(helpButtonView, R.id.helpButton, "field 'helpButton'");
    // DebouncingOnClickListener ignores clicks that follow too closely on an accepted one, so a
    // quick double tap calls onHelpClick once.
    helpButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onHelpClick(view);
      }
    });
    target.funTipsLayout = (AutoRelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.funTipsLayout, "field 'funTipsLayout'"), R.id.funTipsLayout, "field 'funTipsLayout'");
    View cancelButtonView = (View) finder.findRequiredView(source, R.id.cancelButton, "field 'cancelButton' and method 'cancelButton'");
    target.cancelButton = (Button) finder.castView(cancelButtonView, R.id.cancelButton, "field 'cancelButton'");
    // Same pattern as the help button, forwarding to onCancelClick.
    cancelButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCancelClick(view);
      }
    });
  }

  /**
   * Only the fields are cleared here; the listeners set in bind remain attached to the views.
   */
  @Override public void unbind(T target) {
    target.turnOnLabel = null;
    target.successLabel = null;
    target.powerOnLabel = null;
    target.spidyBg = null;
    target.helpButton = null;
    target.funTipsLayout = null;
    target.cancelButton = null;
  }
}
