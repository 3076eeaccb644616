/*
 * Connects SplashView's four annotated view fields to the views in its inflated layout and later
 * releases them. SplashView calls ButterKnife bind when it is attached to a window and unbind when
 * it is detached, and ButterKnife routes those calls here.
 */
package com.draletix.mobile.ui.v3.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.draletix.mobile.ui.views.CustomTextView;
import com.bravelio.spiderman.R;

public class SplashView$$ViewBinder<T extends SplashView> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is looked up by id in source, and the quoted field name goes into the error if the
   * view is absent. castView then checks the view against the field's declared type before it is
   * assigned.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.superHeroLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.superHeroLabel, "field 'superHeroLabel'"), R.id.superHeroLabel, "field 'superHeroLabel'");
    target.versionLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.versionLabel, "field 'versionLabel'"), R.id.versionLabel, "field 'versionLabel'");
    target.spiderManLogo = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.spiderManLogo, "field 'spiderManLogo'"), R.id.spiderManLogo, "field 'spiderManLogo'");
    target.marvelLabel = (CustomTextView) finder.castView((View) finder.findRequiredView(source, R.id.marvelLabel, "field 'marvelLabel'"), R.id.marvelLabel, "field 'marvelLabel'");
  }

  /**
   * Clearing every field drops the view references that target holds once it is detached.
   */
  @Override public void unbind(T target) {
    target.superHeroLabel = null;
    target.versionLabel = null;
    target.spiderManLogo = null;
    target.marvelLabel = null;
  }
}
