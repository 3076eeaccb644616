/*
 * Binds a HelpElevenView's four text labels to the views with matching ids in the source; unbind
 * clears the same four fields. No listeners are attached.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class HelpElevenView$$ViewBinder<T extends HelpElevenView> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted description when an id is absent; castView returns the
   * field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipTitleLabel, "field 'tipTitleLabel'");
    target.tipTitleLabel = finder.castView(view, R.id.tipTitleLabel, "field 'tipTitleLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.subLabel, "field 'subLabel'");
    target.subLabel = finder.castView(view, R.id.subLabel, "field 'subLabel'");
    view = finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.tipSecDetailLabel = finder.castView(view, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
  }

  /**
   * Clears every field that bind set.
   */
  @Override public void unbind(T target) {
    target.tipTitleLabel = null;
    target.tipDetailLabel = null;
    target.subLabel = null;
    target.tipSecDetailLabel = null;
  }
}
