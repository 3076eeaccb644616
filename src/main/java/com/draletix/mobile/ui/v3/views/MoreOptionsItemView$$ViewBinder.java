/*
 * Connects a MoreOptionsItemView to the four views of its inflated layout. It looks up both option
 * labels and both lock icons by id and stores them in the target's fields. The two labels also get
 * click listeners that call the target's option handlers, and unbind clears the same four fields.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bravelio.spiderman.R;

public class MoreOptionsItemView$$ViewBinder<T extends MoreOptionsItemView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.optionOne, "field 'optionOne' and method 'optionOne'");
    target.optionOneLabel = finder.castView(view, R.id.optionOne, "field 'optionOne'");
    // The listener goes on the same view just stored as the label, so a tap on the label text runs
    // the handler. ButterKnife's debouncing listener drops rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOptionOneClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.optionTwo, "field 'optionTwo' and method 'optionTwo'");
    target.optionTwoLabel = finder.castView(view, R.id.optionTwo, "field 'optionTwo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOptionTwoClicked();
      }
    });
    // The lock icons are stored only and get no listener.
    view = finder.findRequiredView(source, R.id.lockOne, "field 'lockOne'");
    target.lockOneIcon = finder.castView(view, R.id.lockOne, "field 'lockOne'");
    view = finder.findRequiredView(source, R.id.lockTwo, "field 'lockTwo'");
    target.lockTwoIcon = finder.castView(view, R.id.lockTwo, "field 'lockTwo'");
  }

  @Override public void unbind(T target) {
    target.optionOneLabel = null;
    target.optionTwoLabel = null;
    target.lockOneIcon = null;
    target.lockTwoIcon = null;
  }
}
