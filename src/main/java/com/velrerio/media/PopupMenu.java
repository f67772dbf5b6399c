/*
 * Shows a column of fixed-height option rows anchored at a point, and turns a touch release into
 * the chosen row's action. show sizes and places the layer and marks it open. While it is open,
 * generate puts it in the blended and hit-test lists and containsPoint accepts points inside it. A
 * release inside the list closes it and then runs the action.
 */
package com.velrerio.media;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.velrerio.core.shared.PixelDensity;

/**
 * A list of options opened above a menu bar entry; a tap on an option runs it and closes the list.
 */
public final class PopupMenu extends Layer {
    private static final float ROW_HEIGHT = 48.0f;
    private static final float WIDTH = 240.0f;

    public static final class Option {
        public final String title;
        public final Drawable icon;
        public final Runnable action;

        public Option(String title, Drawable icon, Runnable action) {
            this.title = title;
            this.icon = icon;
            this.action = action;
        }
    }

    private Option[] mOptions = new Option[0];
    private boolean mOpen = false;

    public Option[] getOptions() {
        return mOptions;
    }

    public boolean isOpen() {
        return mOpen;
    }

    /**
     * Opens the options so that the list's bottom edge sits at anchorY, starting at anchorX.
     */
    public void show(Option[] options, float anchorX, float anchorY, float maxX) {
        mOptions = options;
        final float width = WIDTH * PixelDensity.PIXEL_DENSITY;
        final float height = options.length * ROW_HEIGHT * PixelDensity.PIXEL_DENSITY;
        setSize(width, height);
        // Example at density 2 with three options: the list is 480 by 288 px. With anchor (700,
        // 1000) and maxX 1080, x = min(700, 1080 - 480) = 600 and y = 1000 - 288 = 712. Both are
        // clamped at 0, so the list never starts past the left or top edge.
        setPosition(Math.max(0, Math.min(anchorX, maxX - width)), Math.max(0, anchorY - height));
        mOpen = true;
    }

    public void close() {
        mOpen = false;
    }

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
        if (mOpen) {
            lists.blendedList.add(this);
            lists.hitTestList.add(this);
        }
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // Stays false once closed, so a layer left in the previous frame's hit-test list still
        // gets no new gestures.
        return mOpen && super.containsPoint(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                && containsPoint(event.getX(), event.getY())) {
            // The row comes from the offset below the top edge. At density 2 a row is 96 px, so a
            // touch 150 px below mY gives row 1.
            final int index = (int) ((event.getY() - mY) / (ROW_HEIGHT * PixelDensity.PIXEL_DENSITY));
            // A touch exactly on the bottom edge gives index == length; the min keeps it inside
            // the array.
            final Option option = mOptions[Math.min(index, mOptions.length - 1)];
            // Closed before the action runs, so an action that calls show again leaves the menu
            // open.
            close();
            if (option.action != null) {
                option.action.run();
            }
        }
        // Every event is consumed, including moves and releases outside the list.
        return true;
    }
}
