/*
 * Binds the four TextView fields of a TipStartPlay to views looked up by id in the given source,
 * and nulls them again on unbind. Each lookup goes through findRequiredView, so a layout lacking
 * any of the ids fails binding rather than leaving a field null. castView then converts the found
 * View to the field's declared type.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class TipStartPlay$$ViewBinder<T extends TipStartPlay> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipLabel, "field 'tipLabel'");
    target.tipLabel = finder.castView(view, R.id.tipLabel, "field 'tipLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
    target.tipSecondDetailLabel = finder.castView(view, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
    view = finder.findRequiredView(source, R.id.closeLabel, "field 'closeLabel'");
    target.closeLabel = finder.castView(view, R.id.closeLabel, "field 'closeLabel'");
  }

  @Override public void unbind(T target) {
    target.tipLabel = null;
    target.tipDetailLabel = null;
    target.tipSecondDetailLabel = null;
    target.closeLabel = null;
  }
}
