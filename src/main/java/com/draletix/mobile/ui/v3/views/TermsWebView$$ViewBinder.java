/*
 * Finds the web view and progress bar of a TermsWebView by id and stores them in its fields;
 * unbind sets both back to null. A missing id makes findRequiredView throw during bind.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;

import butterknife.ButterKnife;

import com.bravelio.spiderman.R;

public class TermsWebView$$ViewBinder<T extends TermsWebView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.termsWebView, "field 'termsWebView'");
    target.termsWebView = finder.castView(view, R.id.termsWebView, "field 'termsWebView'");
    // The bar's resource id is progress while its field is progressBar.
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.termsWebView = null;
    target.progressBar = null;
  }
}
