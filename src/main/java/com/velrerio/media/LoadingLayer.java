/*
 * Holds a loaded flag that reset clears; generate adds the layer to no list, so it takes no part
 * in a frame's render or hit-test lists.
 */
package com.velrerio.media;

/**
 * Tracks whether the gallery's first items have arrived.
 */
public final class LoadingLayer extends Layer {
    private boolean mLoaded = false;

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    public void reset() {
        mLoaded = false;
    }

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
    }
}
