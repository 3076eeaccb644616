/*
 * Binds a HelpFiveView's two text labels to the views with matching ids in the source and nulls
 * them in unbind. No listeners are attached.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class HelpFiveView$$ViewBinder<T extends HelpFiveView> implements ButterKnife.ViewBinder<T> {
  /**
   * Fails through findRequiredView with the quoted description if either id is missing.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
    target.tipSecondDetailLabel = finder.castView(view, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
  }

  /**
   * Clears both fields set in bind.
   */
  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tipSecondDetailLabel = null;
  }
}
