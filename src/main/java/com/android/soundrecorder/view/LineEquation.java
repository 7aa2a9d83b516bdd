/*
 * Holds the slope and intercept of a line, y = slope * x + intercept.
 */
package com.android.soundrecorder.view;

public class LineEquation {
    public float slope;
    public float intercept;
}
