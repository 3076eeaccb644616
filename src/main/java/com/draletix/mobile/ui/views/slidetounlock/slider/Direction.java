package com.draletix.mobile.ui.views.slidetounlock.slider;

/**
 * FORWARD slides left to right, BACKWARD right to left.
 */
public enum Direction {
    FORWARD,
    BACKWARD
}
