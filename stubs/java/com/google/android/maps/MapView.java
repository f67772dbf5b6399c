// Stand-in for the Google Maps v1 add-on's MapView: no map tiles, only a centre and a zoom level
// (a flat 256 * 2^zoom pixels per 360 degrees, centre in the middle of the view). It lays out its
// children at their points, draws its overlays, pans on drags and hands taps to its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final int mTouchSlop;

    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoomLevel = MIN_ZOOM;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mPanning;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        requestLayout();
        invalidate();
    }

    int setZoom(int zoomLevel) {
        mZoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        requestLayout();
        invalidate();
        return mZoomLevel;
    }

    Point toPixels(GeoPoint p) {
        double scale = pixelsPerMicrodegree();
        return new Point(getWidth() / 2 + (int) Math.round((p.getLongitudeE6() - mCenter.getLongitudeE6()) * scale),
                getHeight() / 2 - (int) Math.round((p.getLatitudeE6() - mCenter.getLatitudeE6()) * scale));
    }

    GeoPoint fromPixels(float x, float y) {
        double scale = pixelsPerMicrodegree();
        return new GeoPoint(mCenter.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale),
                mCenter.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale));
    }

    private double pixelsPerMicrodegree() {
        return Math.scalb(256.0, mZoomLevel) / 360e6;
    }

    /**
     * Overlays see every event first, topmost first. Otherwise a drag beyond the touch slop pans
     * the map and a release without one is a tap at that point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mPanning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPanning && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mPanning = true;
                }
                if (mPanning) {
                    setCenter(fromPixels(getWidth() / 2 - (x - mLastX), getHeight() / 2 - (y - mLastY)));
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mPanning) {
                    GeoPoint p = fromPixels(x, y);
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Children with MapView.LayoutParams are aligned on their point (MODE_MAP) or on x, y;
     * others go to the top left.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (!(child.getLayoutParams() instanceof LayoutParams)) {
                child.layout(0, 0, w, h);
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Point at = lp.mode == LayoutParams.MODE_MAP ? toPixels(lp.point) : new Point();
            int x = at.x + lp.x;
            int y = at.y + lp.y;
            int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                x -= w / 2;
            } else if (horizontal == Gravity.RIGHT) {
                x -= w;
            }
            int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (vertical == Gravity.CENTER_VERTICAL) {
                y -= h / 2;
            } else if (vertical == Gravity.BOTTOM) {
                y -= h;
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int MODE_MAP = 0;

        public int mode;
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.mode = MODE_MAP;
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
