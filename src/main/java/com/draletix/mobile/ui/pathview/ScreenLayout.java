package com.draletix.mobile.ui.pathview;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout resource that {@link FramePathContainerView} inflates for a screen
 * ({@link com.draletix.mobile.ui.flow.Path} class).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScreenLayout {
    int value();
}
