/*
 * A tappable image whose touches drive a pressed flag; the flag picks which image shows, and a tap
 * that ends while still pressed runs the action.
 */
package com.velrerio.media;

import android.view.MotionEvent;

/**
 * A HUD button: a normal and a pressed image, and an action run when a tap ends on it.
 */
public final class ImageButton extends Layer {
    private int mImage = 0;
    private int mPressedImage = 0;
    private Runnable mAction = null;
    private boolean mPressed = false;

    public void setImages(int image, int pressedImage) {
        mImage = image;
        mPressedImage = pressedImage;
    }

    public void setAction(Runnable action) {
        mAction = action;
    }

    /**
     * The image resource showing now, or 0 for none.
     */
    public int getImage() {
        return mPressed ? mPressedImage : mImage;
    }

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
        // Goes into both the blended render list and the hit-test list each time it is generated.
        lists.blendedList.add(this);
        lists.hitTestList.add(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mPressed = true;
            break;
        case MotionEvent.ACTION_MOVE:
            // Dragging off the button clears the pressed state and dragging back sets it again, so
            // a release outside runs nothing.
            mPressed = containsPoint(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            if (mPressed && mAction != null) {
                mAction.run();
            }
            mPressed = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            mPressed = false;
            break;
        }
        // Every event is claimed, whatever its action.
        return true;
    }
}
