/*
 * Overlay for a stream's photo grid. It adds a top-left back button to the base HudLayer, and on
 * each updateViews it sets the icon and action of the camera, members and back buttons from the
 * grid state and the current event. The event decides whether the camera is hidden for moderated
 * streams and whether the members button shows. generate adds the layer and its child buttons to
 * the render lists.
 */
package com.velrerio.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.PixelDensity;
import com.velrerio.media.GridLayer;
import com.velrerio.media.HudLayer;
import com.velrerio.media.ImageButton;
import com.velrerio.media.LocalDataSource;
import com.velrerio.media.RenderView;
import com.velrerio.network.Schema;

public final class StreamHudLayer extends HudLayer {

  private static final int BACK_BUTTON_ICON = R.drawable.btn_back;
  private static final int BACK_BUTTON_ICON_PRESSED = R.drawable.btn_back_pressed;

  private static final int CAMERA_BUTTON_ICON = R.drawable.btn_camera;
  private static final int CAMERA_BUTTON_ICON_PRESSED = R.drawable.btn_camera_pressed;

  private static final int MEMBERS_BUTTON_ICON = R.drawable.btn_members_normal;
  private static final int MEMBERS_BUTTON_ICON_PRESSED = R.drawable.btn_members_pressed;

  private Schema.Event mCurrentEvent;
  
  protected final ImageButton mTopLeftButton;

  /**
   * Opens the picture chooser with the layer's context.
   */
  private final Runnable mCameraButtonAction = new Runnable() {
    public void run() {
      PhotoUtils.startPictureChooser(mContext);
    }
  };

  /**
   * The context must be an Activity; the back button closes it.
   */
  private final Runnable mBackButtonAction = new Runnable() {
    public void run() {
      ((Activity) mContext).finish();
    }
  };

  /**
   * Opens the create-stream activity with the "ActionManageStream" action, passing the event's id
   * and name. It needs a non-null current event.
   */
  private final Runnable mMembersButtonAction = new Runnable() {
    public void run() {
      Bundle extras = new Bundle();
      extras.putLong("ManageStream_ID", mCurrentEvent.eventid);
      extras.putString("ManageStream_Name", mCurrentEvent.name);
      ActivityLauncher.startCreateStreamActivity((Activity) mContext, "ActionManageStream", extras);
    }
  };
  
  /**
   * Turns off the time text on the time bar. The event is stored after the button is built, which
   * is fine since buildTopLeftButton does not read it.
   */
  public StreamHudLayer(Context context, Schema.Event currentEvent) {
    super(context);
    mTimeBar.setDrawTime(false);
    mTopLeftButton = new ImageButton();
    buildTopLeftButton();
    mCurrentEvent = currentEvent;
  }

  /**
   * Scaled by pixel density: at 1.5 the button is 150 by 141.
   */
  protected void buildTopLeftButton() {
    mTopLeftButton.setSize((int) (100.0f * PixelDensity.PIXEL_DENSITY), (int) (94.0f * PixelDensity.PIXEL_DENSITY));
  }

  /**
   * Puts the back button back in the top-left corner after every size change.
   */
  protected void onSizeChanged() {
    super.onSizeChanged();
    mTopLeftButton.setPosition(0.0f, 0.0f);
  }

  protected void updateViews() {
    super.updateViews();
    GridLayer grid = mGridLayer;
    if (grid != null) {
      // Top Right Button Logic
      int state = grid.getState();
      boolean selectionMode = (mMode == MODE_SELECT);
      boolean fullscreenMode = state == GridLayer.STATE_FULL_SCREEN;
      // The back button is hidden in selection mode or full screen, whatever the state switch
      // below sets.
      mTopLeftButton.setHidden(selectionMode || fullscreenMode);
      int icon = 0, pressedIcon = 0;
      Runnable action = null;
      ImageButton button = mTopRightButton;
      int height = (int) (94.0f * PixelDensity.PIXEL_DENSITY);
      // The media-set, grid and timeline states show the camera. Full screen shows it only on the
      // camera bucket. Any other case leaves no image and no action.
      switch (state) {
      case GridLayer.STATE_MEDIA_SETS:
        icon = CAMERA_BUTTON_ICON;
        pressedIcon = CAMERA_BUTTON_ICON_PRESSED;
        action = mCameraButtonAction;
        break;
      case GridLayer.STATE_GRID_VIEW:
        icon = CAMERA_BUTTON_ICON;
        pressedIcon = CAMERA_BUTTON_ICON_PRESSED;
        action = mCameraButtonAction;
        mZoomInButton.setHidden(true);
        mZoomOutButton.setHidden(true);
        break;
      case GridLayer.STATE_FULL_SCREEN: {
        // Check if fullscreen on camera bucket.
        if (getGridLayer() != null && getGridLayer().getFeed() != null
            && getGridLayer().getFeed().getExpandedMediaSet() != null
            && getGridLayer().getFeed().getExpandedMediaSet().mId == LocalDataSource.CAMERA_BUCKET_ID) {
          icon = CAMERA_BUTTON_ICON;
          pressedIcon = CAMERA_BUTTON_ICON_PRESSED;
          action = mCameraButtonAction;
          mTopRightButton.setHidden(false);
        }
      }
        break;
      case GridLayer.STATE_TIMELINE:
        icon = CAMERA_BUTTON_ICON;
        pressedIcon = CAMERA_BUTTON_ICON_PRESSED;
        action = mCameraButtonAction;
        break;
      }
      // Same 100-unit scaled width as the back button.
      button.setSize((int) (100.0f * PixelDensity.PIXEL_DENSITY), height);
      button.setImages(icon, pressedIcon);
      button.setAction(action);

      if (mCurrentEvent != null) {
        // Applied after the switch, so for moderation type 2 and a non-moderator it also overrides
        // the full-screen unhide.
        if (mCurrentEvent.moderationtype == 2 && !mCurrentEvent.moderator) {
          button.setHidden(true);
        }
        // With an event, the bottom-right button always gets the members icon and action, but it
        // is hidden for public streams.
        mBottomRightButton.setImages(MEMBERS_BUTTON_ICON, MEMBERS_BUTTON_ICON_PRESSED);
        mBottomRightButton.setAction(mMembersButtonAction);
        if (mCurrentEvent.isPublicStream()) {
          mBottomRightButton.setHidden(true);
        }
      }

      // Top Left button logic.
      icon = 0;
      pressedIcon = 0;
      action = null;
      button = mTopLeftButton;
      height = (int) (94.0f * PixelDensity.PIXEL_DENSITY);
      // The back button exists only in the media-set and grid states; other states clear its image
      // and action.
      switch (state) {
        case GridLayer.STATE_MEDIA_SETS:
        case GridLayer.STATE_GRID_VIEW:
          icon = BACK_BUTTON_ICON;
          pressedIcon = BACK_BUTTON_ICON_PRESSED;
          action = mBackButtonAction;
          break;
      }
      // Same size as in buildTopLeftButton. An empty state leaves icon 0 and no action.
      button.setSize((int) (100.0f * PixelDensity.PIXEL_DENSITY), height);
      button.setImages(icon, pressedIcon);
      button.setAction(action);

    }
  }

  /**
   * Adds the layer to all four lists, then forwards to each child in this order so they add
   * themselves too.
   */
  @Override
  public void generate(RenderView view, RenderView.Lists lists) {
    mView = view;
    lists.opaqueList.add(this);
    lists.blendedList.add(this);
    lists.hitTestList.add(this);
    lists.updateList.add(this);
    /* Forward generate() calls to sub objects */
    mTopLeftButton.generate(view, lists);
    mTopRightButton.generate(view, lists);
    mZoomInButton.generate(view, lists);
    mZoomOutButton.generate(view, lists);
    mBottomRightButton.generate(view, lists);
    mTimeBar.generate(view, lists);
    mSelectionMenuTop.generate(view, lists);
    mSelectionMenuBottom.generate(view, lists);
    mFullscreenMenu.generate(view, lists);
    mPathBar.generate(view, lists);
  }
  
  
}
