// Plain stand-in for the gallery's OpenGL renderer (there is no GL here): a View that runs the
// layers' generate and update passes each requested frame and routes touches and keys to them.
// Nothing is drawn, so renderOpaque/renderBlended are never called.
package com.velrerio.media;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public final class RenderView extends View {
    private static final String TAG = "RenderView";
    /**
     * Delay between follow-up frames while any layer's update asks for more, about 60 per second.
     */
    private static final long FRAME_INTERVAL_MS = 16;

    /**
     * Collections filled by one generate pass. A fresh set is made each frame and replaces mLists
     * only after the whole pass.
     */
    public static final class Lists {
        public final ArrayList<Layer> opaqueList = new ArrayList<Layer>();
        public final ArrayList<Layer> blendedList = new ArrayList<Layer>();
        public final ArrayList<Layer> hitTestList = new ArrayList<Layer>();
        public final ArrayList<Layer> updateList = new ArrayList<Layer>();
    }

    /**
     * Bound to the looper of the thread that creates the view, so frames and follow-ups all run
     * there.
     */
    private final Handler mHandler = new Handler();
    private Layer mRootLayer = null;
    /**
     * Starts empty, so touches before the first frame find no target.
     */
    private Lists mLists = new Lists();
    private Layer mTouchEventTarget = null;
    /**
     * True from requestRender until the posted frame starts. It is guarded by the view's monitor,
     * so many calls between frames post a single frame.
     */
    private boolean mFramePending = false;
    private boolean mPaused = false;
    private long mLastFrameTime = 0;
    private float mBlendAlpha = 1.0f;

    private final Runnable mFrame = new Runnable() {
        public void run() {
            synchronized (RenderView.this) {
                // Cleared before the pass, so a requestRender made during the pass posts another
                // frame.
                mFramePending = false;
            }
            runFrame();
        }
    };

    public RenderView(Context context) {
        super(context);
    }

    public void setRootLayer(Layer layer) {
        mRootLayer = layer;
        if (getWidth() > 0) {
            layer.setSize(getWidth(), getHeight());
        }
        requestRender();
    }

    public Lists getLists() {
        return mLists;
    }

    /**
     * Posts a frame pass. A layer that wants more frames gets them one frame interval apart.
     */
    public void requestRender() {
        synchronized (this) {
            if (mFramePending) {
                return;
            }
            mFramePending = true;
        }
        // Also drops a delayed follow-up posted by runFrame, so a request replaces a pending 16 ms
        // wait with an immediate frame.
        mHandler.removeCallbacks(mFrame);
        mHandler.post(mFrame);
    }

    private void runFrame() {
        final Layer root = mRootLayer;
        // While paused no pass runs and mLastFrameTime is kept, so the first interval after a
        // resume spans the whole pause.
        if (root == null || mPaused) {
            return;
        }
        final long now = SystemClock.uptimeMillis();
        // Seconds since the previous pass, and 0 on the first one. Passes at 1000 ms and 1016 ms
        // give 0.016.
        final float frameInterval = mLastFrameTime == 0 ? 0f : (now - mLastFrameTime) / 1000f;
        mLastFrameTime = now;

        final Lists lists = new Lists();
        root.generate(this, lists);
        // Published before the updates run, so hit tests from now on use this pass's lists.
        mLists = lists;

        boolean more = false;
        for (Layer layer : lists.updateList) {
            // |= rather than ||, so every layer's update runs even after one has asked for more.
            more |= layer.update(this, frameInterval);
        }
        if (more) {
            // Posted directly rather than through requestRender, so mFramePending stays false and
            // a touch in the meantime still gets an immediate frame.
            mHandler.postDelayed(mFrame, FRAME_INTERVAL_MS);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "Size " + w + "x" + h);
        if (mRootLayer != null) {
            mRootLayer.setSize(w, h);
            // Runs the pass synchronously, so the new size goes through generate at once instead
            // of waiting for a posted frame.
            runFrame();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            // The topmost layer under the finger gets the whole gesture.
            mTouchEventTarget = null;
            final ArrayList<Layer> hitTestList = mLists.hitTestList;
            // Searched from last to first: layers added later during generate count as on top.
            for (int i = hitTestList.size() - 1; i >= 0; --i) {
                final Layer layer = hitTestList.get(i);
                if (!layer.isHidden() && layer.containsPoint(event.getX(), event.getY())) {
                    mTouchEventTarget = layer;
                    break;
                }
            }
        }
        // Events of a gesture whose DOWN hit nothing reach no layer, but they are still consumed.
        final Layer target = mTouchEventTarget;
        if (target != null) {
            target.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchEventTarget = null;
        }
        // Every touch event asks for a frame, so state the event changed in a layer is
        // regenerated.
        requestRender();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the root layer sees keys. A frame is requested only when the root reports the key
        // as handled.
        final boolean handled = mRootLayer != null && mRootLayer.onKeyDown(keyCode, event);
        if (handled) {
            requestRender();
        }
        return handled;
    }

    /**
     * The blend alpha of what the layers draw next (HudLayer.renderBlended). It is the renderer's
     * state, not the View's own alpha, so the view itself is not faded.
     */
    @Override
    public void setAlpha(float alpha) {
        mBlendAlpha = alpha;
    }

    public void onResume() {
        mPaused = false;
        requestRender();
    }

    public void onPause() {
        mPaused = true;
    }

    public void shutdown() {
        // Pending frames are removed, and the empty Lists leave no layer to hit-test.
        mHandler.removeCallbacks(mFrame);
        mRootLayer = null;
        mLists = new Lists();
    }
}
