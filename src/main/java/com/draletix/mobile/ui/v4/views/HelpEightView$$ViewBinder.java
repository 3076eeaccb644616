/*
 * Binds a HelpEightView's five text labels to the views with matching ids in the source, and
 * unbind nulls the same five fields. No click listeners are attached. bind must run before the
 * target's fields are used.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class HelpEightView$$ViewBinder<T extends HelpEightView> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted description if an id is missing from the inflated
   * layout; castView returns the field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'");
    target.tapLabel = finder.castView(view, R.id.tapLabel, "field 'tapLabel'");
    view = finder.findRequiredView(source, R.id.tryLabel, "field 'tryLabel'");
    target.tryLabel = finder.castView(view, R.id.tryLabel, "field 'tryLabel'");
    view = finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.tipSecDetailLabel = finder.castView(view, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    view = finder.findRequiredView(source, R.id.standDownLabel, "field 'standDownLabel'");
    target.standDownLabel = finder.castView(view, R.id.standDownLabel, "field 'standDownLabel'");
  }

  /**
   * Clears every field that bind set.
   */
  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.tryLabel = null;
    target.tipSecDetailLabel = null;
    target.standDownLabel = null;
  }
}
