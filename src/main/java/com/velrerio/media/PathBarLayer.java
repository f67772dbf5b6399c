/*
 * Holds the text of the gallery's top bar and the width that text may take. changeLabel stores the
 * text and recomputes its measured width right away, capped at the layer's width. The layer joins
 * only the blended render list, so it never receives touches.
 */
package com.velrerio.media;

import android.graphics.Paint;

import com.velrerio.core.shared.PixelDensity;

/**
 * The label bar at the top of the gallery ("index/total" or the caption in fullscreen).
 */
public final class PathBarLayer extends Layer {
    private final Paint mPaint = new Paint();
    private String mLabel = "";
    private float mLabelWidth = 0f;

    public PathBarLayer() {
        mPaint.setTextSize(18.0f * PixelDensity.PIXEL_DENSITY);
    }

    public String getLabel() {
        return mLabel;
    }

    public void changeLabel(String label) {
        // An empty string replaces null, so getLabel never returns null.
        mLabel = label == null ? "" : label;
        recomputeComponents();
    }

    /**
     * Fits the label into the bar's current width.
     */
    public void recomputeComponents() {
        // Reads mWidth when it is called, so after a resize the value stays stale until this runs
        // again. For example, 300 px of text in a 200 px bar gives 200.
        mLabelWidth = Math.min(mPaint.measureText(mLabel), mWidth);
    }

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
        lists.blendedList.add(this);
    }
}
