/*
 * Offers a scale-gesture API in which the constructor keeps neither argument, onTouchEvent ignores
 * each event, and every getter returns 0.
 */
package com.velrerio.media;

import android.content.Context;
import android.view.MotionEvent;

// Surface for advanced gesture detection using the scaling motion
public class ScaleGestureDetector {

    /**
     * Declares no methods, so any class can implement it without adding code.
     */
    public interface OnScaleGestureListener {

    }

    public ScaleGestureDetector(final Context context, final GridInputProcessor processor) {
    }

    public void onTouchEvent(MotionEvent event) {
    }

    public float getCurrentSpan() {
        return 0;
    }

    public float getBottomFingerDeltaY() {
        return 0;
    }

    public float getTopFingerDeltaX() {
        return 0;
    }

    public float getFocusX() {
        return 0;
    }

    public float getFocusY() {
        return 0;
    }

    /**
     * A caller scaling a 100-pixel size by this result gets 0.
     */
    public float getScaleFactor() {
        return 0;
    }

}
