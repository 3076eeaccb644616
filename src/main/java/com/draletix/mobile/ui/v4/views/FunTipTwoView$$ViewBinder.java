/*
 * Connects the six TextView fields of FunTipTwoView to the views with matching ids under the
 * source it is given, and clears them again on unbind. bind looks each id up and casts the result
 * to the field's declared type. unbind sets every field back to null, so the view holds no
 * references to those children afterwards.
 */
package com.draletix.mobile.ui.v4.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class FunTipTwoView$$ViewBinder<T extends FunTipTwoView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails with an error naming the field if the id is absent from source, so
    // every id bound here must exist in the v4_fun_tip_two layout; the description string is used
    // only for that message.
    target.tipDetailLabel = finder.castView((View) finder.findRequiredView(source, R.id.tipDetailLabel, "field 'tipDetailLabel'"), R.id.tipDetailLabel, "field 'tipDetailLabel'");
    target.tapLabel = finder.castView((View) finder.findRequiredView(source, R.id.tapLabel, "field 'tapLabel'"), R.id.tapLabel, "field 'tapLabel'");
    target.funTipLabel = finder.castView((View) finder.findRequiredView(source, R.id.funTipLabel, "field 'funTipLabel'"), R.id.funTipLabel, "field 'funTipLabel'");
    target.tryLabel = finder.castView((View) finder.findRequiredView(source, R.id.tryLabel, "field 'tryLabel'"), R.id.tryLabel, "field 'tryLabel'");
    target.tipSecDetailLabel = finder.castView((View) finder.findRequiredView(source, R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'"), R.id.tipSecDetailLabel, "field 'tipSecDetailLabel'");
    target.standDownLabel = finder.castView((View) finder.findRequiredView(source, R.id.standDownLabel, "field 'standDownLabel'"), R.id.standDownLabel, "field 'standDownLabel'");
  }

  @Override public void unbind(T target) {
    target.tipDetailLabel = null;
    target.tapLabel = null;
    target.funTipLabel = null;
    target.tryLabel = null;
    target.tipSecDetailLabel = null;
    target.standDownLabel = null;
  }
}
