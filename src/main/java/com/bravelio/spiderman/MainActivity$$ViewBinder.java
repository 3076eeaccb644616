package com.bravelio.spiderman;

import android.view.View;

import butterknife.ButterKnife;

import com.draletix.mobile.ui.pathview.FramePathContainerView;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {

    /**
     * Bind resources to android views and Listeners
     *
     * @param finder android view finder
     * @param target android activity
     * @param source root resource of activity
     */
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // container is required; findRequiredView throws if the layout lacks R.id.container.
        view = finder.findRequiredView(source, R.id.container, "field 'container'");
        target.container = (FramePathContainerView) finder.castView(view, R.id.container, "field 'container'");
    }

    /**
     * Unbind resources to android views and Listeners
     *
     * @param target activity
     */
    @Override
    public void unbind(T target) {
        // After unbind the field is null, which dispatch checks for.
        target.container = null;
    }

}
