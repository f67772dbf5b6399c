/*
 * HudLayer subclass that, on every view update, shows a camera button at the top right outside
 * fullscreen. The button starts the picture chooser, and the bottom right button is always hidden.
 */
package com.velrerio.media;

import android.content.Context;

import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.app.liveshare.R;

/**
 * HUD of the demo consumption modes: a camera button to add a photo while in the grid.
 */
public final class GalleryHudLayer extends HudLayer {
    private final Runnable mCameraButtonAction = new Runnable() {
        public void run() {
            PhotoUtils.startPictureChooser(mContext);
        }
    };

    public GalleryHudLayer(Context context) {
        super(context);
    }

    @Override
    protected void updateViews() {
        super.updateViews();
        // Until a grid layer is attached, the base class views are left as they are.
        if (mGridLayer != null) {
            final boolean fullscreen = mGridLayer.getState() == GridLayer.STATE_FULL_SCREEN;
            // In fullscreen both images become 0 and the action null, which takes the button's
            // look and action away.
            mTopRightButton.setImages(fullscreen ? 0 : R.drawable.btn_camera, fullscreen ? 0 : R.drawable.btn_camera_pressed);
            mTopRightButton.setAction(fullscreen ? null : mCameraButtonAction);
            mBottomRightButton.setHidden(true);
        }
    }
}
