/*
 * Passes touch events to a GestureDetector, which calls back into this listener; each gesture is
 * then forwarded to the GridLayer, while keys are mapped directly. Drags scroll only outside
 * fullscreen, and flings act only in fullscreen, so the grid and the fullscreen view never react
 * to the same gesture.
 */
package com.velrerio.media;

import android.content.Context;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Turns the grid's touches and keys into GridLayer actions: a tap on a slot, a drag scrolling the
 * grid, a long press selecting, a fling or DPAD left/right changing the photo in fullscreen, BACK.
 */
public final class GridInputProcessor implements GestureDetector.OnGestureListener {
    private final GridLayer mLayer;
    private final GestureDetector mGestureDetector;

    public GridInputProcessor(Context context, GridLayer layer) {
        mLayer = layer;
        mGestureDetector = new GestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public boolean onDown(MotionEvent e) {
        // Returning true on down is what makes GestureDetector go on to report the scroll, fling
        // or tap of that gesture.
        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        mLayer.onTap(e.getX(), e.getY());
        return true;
    }

    public void onLongPress(MotionEvent e) {
        mLayer.onLongPress(e.getX(), e.getY());
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mLayer.getState() != GridLayer.STATE_FULL_SCREEN) {
            // distanceX is the finger's movement since the previous callback and is positive for a
            // leftward drag, so dragging left scrolls the grid forward.
            mLayer.scrollBy(distanceX);
        }
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only flings that are mainly horizontal count.
        if (mLayer.getState() == GridLayer.STATE_FULL_SCREEN && Math.abs(velocityX) > Math.abs(velocityY)) {
            // Flinging to the left brings the next photo.
            mLayer.moveFullscreenSelection(velocityX < 0 ? 1 : -1);
        }
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean fullscreen = mLayer.getState() == GridLayer.STATE_FULL_SCREEN;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            // DPAD left and right are consumed only in fullscreen and only when the move succeeds;
            // otherwise false lets the key pass on.
            return fullscreen && mLayer.moveFullscreenSelection(-1);
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return fullscreen && mLayer.moveFullscreenSelection(1);
        case KeyEvent.KEYCODE_BACK:
            // BACK is consumed only when GridLayer had something to go back from.
            return mLayer.goBack();
        }
        return false;
    }
}
