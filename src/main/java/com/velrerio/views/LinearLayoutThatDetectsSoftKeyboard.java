/*
 * Reports whether the keyboard is up on every measure pass, then measures as a normal
 * LinearLayout. It compares the height it is offered with the screen height minus the status bar.
 */
package com.velrerio.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports whether the soft keyboard is up. With the window resized for the
 * keyboard, the layout is measured noticeably shorter than the space the window has below the
 * status bar; a difference of more than 128dp is taken as the keyboard.
 */
public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {
    private static final int KEYBOARD_MIN_HEIGHT_DIP = 128;
    private Listener mListener;

    public interface Listener {
        public void onSoftKeyboardShown(boolean isShowing);
    }

    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mListener != null) {
            final int height = View.MeasureSpec.getSize(heightMeasureSpec);
            // The view must live in an Activity's context; any other context makes this cast
            // throw.
            final Activity activity = (Activity) getContext();
            final Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // The top of the visible frame is taken as the status bar height.
            final int statusBarHeight = rect.top;
            final int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
            // Example at density 2, where the threshold is 256 px: screen 1920, status bar 50 and
            // offered 1000 give 870, reported as shown. Offered 1800 gives 70, reported as hidden.
            final int diff = screenHeight - statusBarHeight - height;
            final float density = getResources().getDisplayMetrics().density;
            // Called on every measure, so the listener can hear the same state many times in a
            // row.
            mListener.onSoftKeyboardShown(diff > KEYBOARD_MIN_HEIGHT_DIP * density);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
