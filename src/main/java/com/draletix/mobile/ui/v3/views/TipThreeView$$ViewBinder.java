/*
 * Binds the seven TextView fields of a TipThreeView to views in the source found by id, and clears
 * them on unbind. Each id is required, so a layout missing any one of them stops binding at that
 * lookup; fields assigned before the failing lookup keep their values and the rest stay unset.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class TipThreeView$$ViewBinder<T extends TipThreeView> implements ButterKnife.ViewBinder<T> {
  /**
   * The lookup order differs from the field order in the view class but has no effect, since every
   * field is assigned independently from its own id.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tipLabel, "field 'tipLabel'");
    target.tipLabel = finder.castView(view, R.id.tipLabel, "field 'tipLabel'");
    view = finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tipDetailLabel = finder.castView(view, R.id.tipDetailLabel, "field 'tipDetailLabel'");
    view = finder.findRequiredView(source, R.id.tellSpidyLabel, "field 'tellSpidyLabel'");
    target.tellSpidyLabel = finder.castView(view, R.id.tellSpidyLabel, "field 'tellSpidyLabel'");
    view = finder.findRequiredView(source, R.id.tellGuardLabel, "field 'tellGuardLabel'");
    target.tellGuardLabel = finder.castView(view, R.id.tellGuardLabel, "field 'tellGuardLabel'");
    view = finder.findRequiredView(source, R.id.backSpidyLabel, "field 'backSpidyLabel'");
    target.backSpidyLabel = finder.castView(view, R.id.backSpidyLabel, "field 'backSpidyLabel'");
    view = finder.findRequiredView(source, R.id.standDownLabel, "field 'standDownLabel'");
    target.standDownLabel = finder.castView(view, R.id.standDownLabel, "field 'standDownLabel'");
    view = finder.findRequiredView(source, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
    target.tipSecondDetailLabel = finder.castView(view, R.id.tipSecondDetailLabel, "field 'tipSecondDetailLabel'");
  }

  /**
   * Nulling the fields drops this target's references to the inflated views; the view objects
   * themselves are left untouched.
   */
  @Override public void unbind(T target) {
    target.tipLabel = null;
    target.tipDetailLabel = null;
    target.tellSpidyLabel = null;
    target.tellGuardLabel = null;
    target.backSpidyLabel = null;
    target.standDownLabel = null;
    target.tipSecondDetailLabel = null;
  }
}
