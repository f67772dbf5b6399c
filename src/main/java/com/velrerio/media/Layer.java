/*
 * Base for screen layers: it holds position, size and a hidden flag, and its render, update, touch
 * and key hooks do nothing until a subclass overrides them; only generate must be written.
 */
package com.velrerio.media;

import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

/**
 * A rectangle of the gallery screen. Each frame the RenderView asks the root layer to generate
 * itself into the render lists, then updates the layers in its update list.
 */
public abstract class Layer {
    protected float mX = 0f;
    protected float mY = 0f;
    protected float mWidth = 0f;
    protected float mHeight = 0f;
    protected boolean mHidden = false;

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    public void setSize(float width, float height) {
        // onSizeChanged runs only when a dimension really changes, so setting the same size again
        // triggers nothing.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            onSizeChanged();
        }
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public boolean containsPoint(float x, float y) {
        // Half-open test: a point on the left or top edge is inside, one at mX + mWidth or mY +
        // mHeight is not, and a zero-size layer contains no point. The hidden flag is not
        // consulted.
        return x >= mX && y >= mY && x < mX + mWidth && y < mY + mHeight;
    }

    protected void onSizeChanged() {
    }

    public abstract void generate(RenderView view, RenderView.Lists lists);

    /**
     * Returns true while the layer needs more frames.
     */
    public boolean update(RenderView view, float frameInterval) {
        return false;
    }

    public void renderOpaque(RenderView view, GL11 gl) {
    }

    public void renderBlended(RenderView view, GL11 gl) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
