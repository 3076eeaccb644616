/*
 * Binds CommandItem's titleLabel to the view with that id inside source, failing with the quoted
 * field name if it is missing, and clears the field again in unbind.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class CommandItem$$ViewBinder<T extends CommandItem> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleLabel, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.titleLabel, "field 'titleLabel'");
  }

  @Override public void unbind(T target) {
    target.titleLabel = null;
  }
}
