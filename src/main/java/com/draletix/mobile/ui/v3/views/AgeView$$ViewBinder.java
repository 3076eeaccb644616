/*
 * Connects an AgeView to the views in its inflated layout. bind looks up each widget by id inside
 * source, casts it to the type of the matching field on the target and stores it. It also wires
 * each keypad digit, back and continue view to the target's click method. unbind clears the same
 * fields so the target no longer holds the views. AgeView calls bind when it is attached to a
 * window and unbind when it is detached, so the fields are only usable between those two calls.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class AgeView$$ViewBinder<T extends AgeView> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with an error naming the quoted field when an id is absent from source,
   * so every id here must exist in the layout; the quoted text only feeds that error message.
   * castView fails the same way when the view's class does not match the field type, for example
   * if twoLabel were inflated as a plain TextView while the field stays a CustomTextView.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.enterAgeLabel, "field 'enterAgeLabel'");
    target.enterAgeLabel = finder.castView(view, R.id.enterAgeLabel, "field 'enterAgeLabel'");
    view = finder.findRequiredView(source, R.id.firstDigitLabel, "field 'firstDigitLabel'");
    target.firstDigitLabel = finder.castView(view, R.id.firstDigitLabel, "field 'firstDigitLabel'");
    view = finder.findRequiredView(source, R.id.secondDigitLabel, "field 'secondDigitLabel'");
    target.secondDigitLabel = finder.castView(view, R.id.secondDigitLabel, "field 'secondDigitLabel'");
    // Views that carry both a field and a click handler are looked up once. The same view object
    // then receives the listener below, so the field and the listener always refer to one widget.
    view = finder.findRequiredView(source, R.id.twoLabel, "field 'twoLabel' and method 'twoLabel'");
    target.twoLabel = finder.castView(view, R.id.twoLabel, "field 'twoLabel'");
    // DebouncingOnClickListener ignores a click that arrives before its re-enable step has run on
    // the main thread. A fast double tap on one key therefore calls onTwoClick once rather than
    // appending two digits.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTwoClick();
      }
    });
    view = finder.findRequiredView(source, R.id.oneLabel, "field 'oneLabel' and method 'oneLabel'");
    target.oneLabel = finder.castView(view, R.id.oneLabel, "field 'oneLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOneClick();
      }
    });
    view = finder.findRequiredView(source, R.id.threeLabel, "field 'threeLabel' and method 'threeLabel'");
    target.threeLabel = finder.castView(view, R.id.threeLabel, "field 'threeLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onThreeClick();
      }
    });
    view = finder.findRequiredView(source, R.id.fiveLabel, "field 'fiveLabel' and method 'fiveLabel'");
    target.fiveLabel = finder.castView(view, R.id.fiveLabel, "field 'fiveLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFiveClick();
      }
    });
    view = finder.findRequiredView(source, R.id.fourLabel, "field 'fourLabel' and method 'fourLabel'");
    target.fourLabel = finder.castView(view, R.id.fourLabel, "field 'fourLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFourClick();
      }
    });
    view = finder.findRequiredView(source, R.id.sixLabel, "field 'sixLabel' and method 'sixLabel'");
    target.sixLabel = finder.castView(view, R.id.sixLabel, "field 'sixLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSixClick();
      }
    });
    view = finder.findRequiredView(source, R.id.eightLabel, "field 'eightLabel' and method 'eightLabel'");
    target.eightLabel = finder.castView(view, R.id.eightLabel, "field 'eightLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onEightClick();
      }
    });
    view = finder.findRequiredView(source, R.id.sevenLabel, "field 'sevenLabel' and method 'sevenLabel'");
    target.sevenLabel = finder.castView(view, R.id.sevenLabel, "field 'sevenLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSevenClick();
      }
    });
    view = finder.findRequiredView(source, R.id.nineLabel, "field 'nineLabel' and method 'nineLabel'");
    target.nineLabel = finder.castView(view, R.id.nineLabel, "field 'nineLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNineClick();
      }
    });
    view = finder.findRequiredView(source, R.id.zeroLabel, "field 'zeroLabel' and method 'zeroLabel'");
    target.zeroLabel = finder.castView(view, R.id.zeroLabel, "field 'zeroLabel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onZeroClick();
      }
    });
    // backButton is an ImageButton and continueButton a Button in AgeView, and castView checks
    // against those field types rather than CustomTextView.
    view = finder.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backButton'");
    target.backButton = finder.castView(view, R.id.backButton, "field 'backButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.continueButton, "field 'continueButton' and method 'continueButton'");
    target.continueButton = finder.castView(view, R.id.continueButton, "field 'continueButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onContinueClick();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay set on the views, and the next bind call
   * replaces them with new ones.
   */
  @Override public void unbind(T target) {
    target.enterAgeLabel = null;
    target.firstDigitLabel = null;
    target.secondDigitLabel = null;
    target.twoLabel = null;
    target.oneLabel = null;
    target.threeLabel = null;
    target.fiveLabel = null;
    target.fourLabel = null;
    target.sixLabel = null;
    target.eightLabel = null;
    target.sevenLabel = null;
    target.nineLabel = null;
    target.zeroLabel = null;
    target.backButton = null;
    target.continueButton = null;
  }
}
