/*
 * Draws the heads-up overlay above the grid: the top and bottom selection bars, the fullscreen
 * action bar, the zoom and corner buttons, the path bar and the time bar. setGridLayer, setMode
 * and onGridStateChanged call updateViews, which sets what is visible from the mode and the grid
 * state and queues a rebuild of the fullscreen bar. update() runs each frame: it rebuilds that bar
 * from the queued focus item, animates opacity and can hide the layer automatically. Like, flag
 * and delete run on the worker-thread handler and post their toasts back to the main thread. Share
 * options come from the activities the package manager resolves for a send intent built from the
 * current selection.
 */
package com.velrerio.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velrerio.activity.shared.FacebookLogin;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.PixelDensity;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.utils.Util;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import org.apache.commons.lang.StringUtils;

public class HudLayer extends Layer {

    @SuppressWarnings("unused")
    private static final boolean SHOW_LOGO = false;
    /**
     * Log tag for the Facebook login and e-mail image failure messages.
     */
    public static String TAG = "HudLayer";

    // HUD modes.
    public static final int MODE_NONE = -1;
    /**
     * cancelSelection returns to this mode.
     */
    public static final int MODE_NORMAL = 0;
    /**
     * Set by enterSelectionMode. It shows the top selection bar outside fullscreen and stops
     * update() from hiding the HUD automatically.
     */
    public static final int MODE_SELECT = 1;

    // Identifiers of the fullscreen menu buttons.
    protected static final int SHARE_BUTTON = 0;
    /**
     * These ids are logical, not positions. Each layout in buildFullscreenMenu puts them in a
     * different order, so getMenuItemIndex must translate an id into the bar's current position.
     */
    protected static final int LIKE_BUTTON = 1;
    protected static final int COMMENT_BUTTON = 2;
    protected static final int FLAG_BUTTON = 3;
    protected static final int SLIDESHOW_BUTTON = 4;

    /**
     * buildFullscreenMenu picks one of these styles. SHARE applies in selection mode outside
     * fullscreen, DELETE when the logged-in user owns the focused item, and FLAG otherwise.
     */
    private static final int FULL_SCREEN_MENU_STYLE_SHARE = 0;
    private static final int FULL_SCREEN_MENU_STYLE_FLAG = 1;
    private static final int FULL_SCREEN_MENU_STYLE_DELETE = 2;

    // Top right corner button and zoom buttons.
    protected final ImageButton mTopRightButton;
    /**
     * updateViews hides the zoom buttons whenever the fullscreen bar is hidden; hideZoomButtons
     * can override that until the next updateViews.
     */
    protected final ImageButton mZoomInButton;
    protected final ImageButton mZoomOutButton;
    /**
     * Normal and pressed drawables for each zoom button, passed in pairs to setImages.
     */
    private static final int ZOOM_IN_ICON = R.drawable.gallery_zoom_in;
    private static final int ZOOM_IN_ICON_PRESSED = R.drawable.gallery_zoom_in_touch;
    private static final int ZOOM_OUT_ICON = R.drawable.gallery_zoom_out;
    private static final int ZOOM_OUT_ICON_PRESSED = R.drawable.gallery_zoom_out_touch;

    // Components.
    protected final TimeBar mTimeBar;

    // Bottom right corner button.
    protected final ImageButton mBottomRightButton;

    // Selection menu.
    protected final MenuBar mSelectionMenuTop;
    /**
     * buildBottomMenu fills the bottom bar, and enterSelectionMode and computeBottomMenu later
     * swap its menu array.
     */
    protected final MenuBar mSelectionMenuBottom;

    /**
     * Contents depend on consumption mode, selection mode and whether the event is a personal
     * stream. The position of each button is recorded in mFullscreenMenuItemIndex.
     */
    protected final MenuBar mFullscreenMenu;

    // Display the loading screen.
    protected final LoadingLayer mLoadingLayer;

    // PathBarLayer.
    protected final PathBarLayer mPathBar;

    // Cached Context.
    protected final Context mContext;

    /**
     * Starts at MODE_NONE, which matches neither real mode, so the first setMode call with either
     * mode always runs updateViews.
     */
    protected int mMode = MODE_NONE;
    /**
     * Null until setGridLayer. The menu callbacks, the zoom actions, buildMoreOptions,
     * updateShareMenu and computeSizeForPathbar all dereference it, so it must be set before any
     * of them run.
     */
    protected GridLayer mGridLayer = null;
    /**
     * Captured in generate. setAlpha requests a render only once it is set, but
     * fullscreenSelectionChanged calls it without that check.
     */
    protected RenderView mView = null;

    /**
     * Entry i holds the logical button id shown at position i of mFullscreenMenu. Each layout
     * branch in buildFullscreenMenu clears and refills it right after setMenus, so the two stay in
     * step.
     */
    protected final ArrayList<Integer> mFullscreenMenuItemIndex = new ArrayList<Integer>();
    /**
     * buildBottomMenu fills these four arrays. For pick intents, enterSelectionMode points the two
     * share variants at their NoShare arrays, and that swap lasts as long as this layer does.
     */
    protected MenuBar.Menu[] mNormalBottomMenu = null;
    protected MenuBar.Menu[] mSingleViewIntentBottomMenu = null;
    protected MenuBar.Menu[] mNormalBottomMenuNoShare = null;
    protected MenuBar.Menu[] mSingleViewIntentBottomMenuNoShare = null;
    /**
     * Rebuild request handed to update(). updateViews and fullscreenSelectionChanged set the flag
     * and the focus item, and update() consumes both and clears them.
     */
    private Boolean mQueueBuildFullscreenMenu = false;
    /**
     * Item whose owner and comment count shape the next fullscreen bar. When it is null, ownership
     * comes from the grid's current slot and the comment icon starts plain.
     */
    private MediaItem mFocusMediaItem = null;
    /**
     * -1 matches none of the style constants, so the first buildFullscreenMenu call always builds
     * a layout.
     */
    private int mFullScreenMenuStyle = -1;

    /**
     * Constructor.
     * 
     * @param context the hosting activity
     */
    public HudLayer(final Context context) {
        // The context is cast to Activity just below and again when starting activities for a
        // result, so it must be an Activity.
        mContext = context;
        // The constructor requires an Activity. The event extra may be absent, and several
        // handlers return early when it is. Without it the fullscreen layout is that of a stream
        // that is not personal.
        mCurrentEvent = (Schema.Event) ((Activity) mContext).getIntent().getSerializableExtra("currentEvent");

        // The children are created before the build* calls below, because those methods size,
        // configure and fill these final fields.
        mLoadingLayer = new LoadingLayer();
        mPathBar = new PathBarLayer();
        mTimeBar = new TimeBar(mContext);

        mTopRightButton = new ImageButton();
        mZoomInButton = new ImageButton();
        mZoomOutButton = new ImageButton();
        mBottomRightButton = new ImageButton();
        mSelectionMenuTop = new MenuBar(mContext);
        mSelectionMenuBottom = new MenuBar(mContext);
        mFullscreenMenu = new MenuBar(mContext);
        // buildBottomMenu must run after the selection bars exist, because it calls setMenus on
        // mSelectionMenuBottom.
        buildTopRightButton();
        buildZoomButtons();
        buildBottomRightButton();
        buildTopMenu();
        buildBottomMenu();
        // Queues the first fullscreen rebuild with no focus item, so ownership is judged from the
        // grid slot when update() first runs.
        synchronized (mQueueBuildFullscreenMenu) {
            mQueueBuildFullscreenMenu = true;
            mFocusMediaItem = null;
        }
    }

    protected void buildTopRightButton() {
        // Scales the base 100 by 94 size by the screen density and truncates it to int; at density
        // 1.5 the button is 150 by 141.
        mTopRightButton.setSize((int) (100.0f * PixelDensity.PIXEL_DENSITY), (int) (94.0f * PixelDensity.PIXEL_DENSITY));
    }

    protected void buildBottomRightButton() {
        mBottomRightButton.setSize((int) (100.0f * PixelDensity.PIXEL_DENSITY), (int) (94.0f * PixelDensity.PIXEL_DENSITY));
    }

    protected void buildZoomButtons() {
        // Each zoom button is 66.666 by 42 density units, so the pair spans about 133 units side
        // by side; at density 2 each is about 133 by 84.
        mZoomInButton.setSize(66.666f * PixelDensity.PIXEL_DENSITY, 42.0f * PixelDensity.PIXEL_DENSITY);

        mZoomInButton.setImages(ZOOM_IN_ICON, ZOOM_IN_ICON_PRESSED);
        mZoomInButton.setAction(mZoomInButtonAction);
        mZoomOutButton.setSize(66.666f * PixelDensity.PIXEL_DENSITY, 42.0f * PixelDensity.PIXEL_DENSITY);
        mZoomOutButton.setImages(ZOOM_OUT_ICON, ZOOM_OUT_ICON_PRESSED);
        mZoomOutButton.setAction(mZoomOutButtonAction);
    }

    protected void buildTopMenu() {
        // Three entries. The empty one at index 1 is a placeholder that updateNumItemsSelected
        // replaces with the selected-item count.
        mSelectionMenuTop.setMenus(new MenuBar.Menu[] {
                new MenuBar.Menu.Builder(mContext.getString(R.string.select_all)).onSelect(new Runnable() {
                    @Override
                    public void run() {
                        // The callbacks read mGridLayer when tapped, so they work once
                        // setGridLayer has run.
                        mGridLayer.selectAll();
                    }
                }).build(),
                new MenuBar.Menu.Builder("").build(),
                new MenuBar.Menu.Builder(mContext.getString(R.string.deselect_all)).onSelect(new Runnable() {
                    @Override
                    public void run() {
                        mGridLayer.deselectOrCancelSelectMode();
                    }
                }).build() });
    }

    protected void buildBottomMenu() {
        Resources r = mContext.getResources();
        // Delete asks for confirmation through a popup. The confirm option runs deleteSelection,
        // and the cancel option has an empty body.
        final PopupMenu.Option[] deleteOptions = new PopupMenu.Option[] {
                new PopupMenu.Option(mContext.getString(R.string.confirm_delete), r.getDrawable(R.drawable.icon_delete),
                        new Runnable() {
                            public void run() {
                                deleteSelection();
                            }
                        }),
                new PopupMenu.Option(mContext.getString(R.string.cancel), r.getDrawable(R.drawable.icon_cancel),
                        new Runnable() {
                            public void run() {
                            }
                        }) };
        // On select, updateShareMenu recomputes the share options from the current selection and
        // stores them on the share entry of the fullscreen bar.
        final MenuBar.Menu shareMenu = new MenuBar.Menu.Builder(mContext.getString(R.string.share)).icon(R.drawable.icon_share)
                .onSelect(new Runnable() {
                    public void run() {
                        updateShareMenu();
                    }
                }).build();
        final MenuBar.Menu deleteMenu = new MenuBar.Menu.Builder(mContext.getString(R.string.delete)).icon(R.drawable.icon_delete)
                .options(deleteOptions).build();
        // On select, buildMoreOptions installs the options that fit the current selection on the
        // last entry of the bottom bar.
        final MenuBar.Menu moreMenu = new MenuBar.Menu.Builder(mContext.getString(R.string.more)).icon(R.drawable.icon_more)
                .onSelect(new Runnable() {
                    public void run() {
                        buildMoreOptions();
                    }
                }).build();

        // Push the menus into arrays.
        mNormalBottomMenu = new MenuBar.Menu[] { shareMenu, deleteMenu, moreMenu };
        mNormalBottomMenuNoShare = new MenuBar.Menu[] { deleteMenu, moreMenu };
        mSingleViewIntentBottomMenu = new MenuBar.Menu[] { shareMenu, moreMenu };
        mSingleViewIntentBottomMenuNoShare = new MenuBar.Menu[] { moreMenu };
        // Default layout until enterSelectionMode or computeBottomMenu picks another.
        mSelectionMenuBottom.setMenus(mNormalBottomMenu);
    }

    /**
     * Chooses a style, returns early if it matches the last one built, and otherwise builds the
     * menu objects and installs one of five layouts. update() calls this every frame, so the early
     * return keeps most calls to a few comparisons.
     */
    protected void buildFullscreenMenu(MediaItem mediaItemInFocus) {
        final Context context = mContext;
        // isAuthed holds only when a user is logged in, the grid has a display item at its current
        // slot, and the focus item (or that display item's mItemRef when no focus item is given)
        // has the user's id. A focus item alone is not enough without a grid item.
        final Schema.AuthUser userauth = SessionManager.getAuthUser();
        final boolean isAuthed;
        boolean inSelectionMode;
        if (userauth == null) {
            isAuthed = false;
        } else {
            final DisplayItem item;
            if (mGridLayer != null) {
                item = mGridLayer.getDisplayItemForSlotId(mGridLayer.getCurrentSelectedSlot());
            } else {
                item = null;
            }
            if (item == null) {
                isAuthed = false;
            } else {
                MediaItem mediaItem;
                if (mediaItemInFocus != null) {
                    mediaItem = mediaItemInFocus;
                } else {
                    mediaItem = item.mItemRef;
                }
                if (mediaItem != null && mediaItem.mUserID == userauth.userid) {
                    isAuthed = true;
                } else {
                    isAuthed = false;
                }
            }
        }
        // Selection mode does not apply in fullscreen.
        if (mMode == MODE_SELECT && mGridLayer != null && mGridLayer.getState() != GridLayer.STATE_FULL_SCREEN) {
            inSelectionMode = true;
        } else {
            inSelectionMode = false;
        }
        // Selection mode outranks ownership. For example, an owner selecting in the grid view gets
        // SHARE, not DELETE.
        int fullScreenMenuStyle;
        if (inSelectionMode) {
            fullScreenMenuStyle = FULL_SCREEN_MENU_STYLE_SHARE;
        } else if (isAuthed) {
            fullScreenMenuStyle = FULL_SCREEN_MENU_STYLE_DELETE;
        } else {
            fullScreenMenuStyle = FULL_SCREEN_MENU_STYLE_FLAG;
        }

        // Moving between two items owned by the same user keeps DELETE, so nothing is rebuilt
        // here; fullscreenSelectionChanged updates the icons in place instead.
        if (mFullScreenMenuStyle == fullScreenMenuStyle) {
            return;
        }
        mFullScreenMenuStyle = fullScreenMenuStyle;

        // Labelled only in consumption mode; elsewhere the share entry shows only its icon.
        final MenuBar.Menu shareMenu = new MenuBar.Menu.Builder(App.isConsumptionMode() ? context.getString(R.string.share) : "").icon(R.drawable.icon_share)
                .onSelect(new Runnable() {
                    public void run() {
                        // If the HUD is fully visible enter selection mode, otherwise show the HUD first.
                        if (getAlpha() == 1.0f) {
                            mGridLayer.enterSelectionMode();
                        } else {
                            setAlpha(1.0f);
                        }
                        // Runs on both branches, so the share options match the selection even
                        // when the tap only revealed the HUD.
                        updateShareMenu();
                    }
                }).build();

        final MenuBar.Menu slideshowMenu = new MenuBar.Menu.Builder(context.getString(R.string.slideshow)).icon(R.drawable.icon_play)
                .onSingleTapUp(new Runnable() {
                    public void run() {
                        // If the HUD is fully visible start the slideshow, otherwise show the HUD first.
                        if (getAlpha() == 1.0f) {
                            mGridLayer.startSlideshow();
                        } else {
                            setAlpha(1.0f);
                        }
                    }
                }).build();
        new MenuBar.Menu.Builder("").icon(R.drawable.icon_play).onSingleTapUp(new Runnable() {
            public void run() {
                // If the HUD is fully visible start the slideshow, otherwise show the HUD first.
                if (getAlpha() == 1.0f) {
                    mGridLayer.startSlideshow();
                } else {
                    setAlpha(1.0f);
                }
            }
        }).build();
        // Only a focus item supplies a comment count. Without one, the comment button starts with
        // the plain icon until fullscreenSelectionChanged sets it.
        int commentCount = 0;
        if (mediaItemInFocus != null) {
            commentCount = mediaItemInFocus.mCommentCount;
        }
        final MenuBar.Menu commentMenu = new MenuBar.Menu.Builder("").icon(commentCount > 0 ? R.drawable.icon_commented
                : R.drawable.icon_comment).onSingleTapUp(new Runnable() {
            public void run() {
                // Reads the grid's current slot at tap time, not the item the bar was built for.
                final DisplayItem item = mGridLayer.getDisplayItemForSlotId(mGridLayer.getCurrentSelectedSlot());

                if (item == null) return;

                MediaItem mediaItem = item.mItemRef;
                if (mediaItem == null) return;

                // The event name is passed to the comments activity, so nothing opens without an
                // event.
                if (mCurrentEvent == null) return;

                // Properties are keyed by class; only items with an ActivityItem entry can open
                // comments.
                Schema.ActivityItem ai = (Schema.ActivityItem) mediaItem.mProperties.get(Schema.ActivityItem.class);
                if (ai != null) {
                    ActivityLauncher.startCommentsActivity(context, ai, mCurrentEvent.name);
                }
            }
        }).build();

        // Posted to the worker thread by likeMenu. loginRequired returns the session user, and the
        // isSessionValid check below decides whether the like goes ahead.
        final Runnable loginrunnable = new Runnable() {
            @Override
            public void run() {
                Schema.AuthUser userauth = SessionManager.loginRequired(context, R.string.loginrequired_like);

                if (SessionManager.isSessionValid()) {
                    final DisplayItem item = mGridLayer.getDisplayItemForSlotId(mGridLayer.getCurrentSelectedSlot());
                    if (item == null) return;

                    final MediaItem mediaItem = item.mItemRef;
                    if (mediaItem == null) return;

                    // Toggle the like on the media item.
                    final int ranking = mediaItem.mMyRanking == 0 ? 1 : 0;
                    // Toggles the like: a ranking of 0 becomes 1 and any other value becomes 0.
                    // For example, mMyRanking 1 sends 0. With no event, the event id sent is -1.
                    final boolean success = LiveShareServerAdapter.setMediaRanking(context, userauth,
                            mCurrentEvent != null ? mCurrentEvent.eventid : -1L,
                            mediaItem.mId, ranking);
                    // The local ranking changes only when the server accepts, so the icon posted
                    // next shows the stored state.
                    if (success) {
                        mediaItem.mMyRanking = ranking;
                    }

                    // Main Thread.
                    Core.getMainThreadHandler().post(new Runnable() {
                        // Runs on the main thread and looks up the like position in the layout
                        // current at that moment.
                        public void run() {
                            // The icon shows the ranking the item holds, the toast what the request did.
                            mFullscreenMenu.getMenus()[getMenuItemIndex(LIKE_BUTTON)].icon = (mediaItem.mMyRanking == 0 ? R.drawable.icon_like
                                    : R.drawable.icon_liked);
                            Toast.makeText(context, !success ? context.getString(R.string.photoviewer_likefailed)
                                    : ranking == 1 ? "Photo liked." : "Photo unliked.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Main Thread.
                    Core.getMainThreadHandler().post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Action canceled.\nYou must be logged in to like photos.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };

        // The tap only posts the login-and-like work to the worker thread, so the network call
        // never runs in the tap handler.
        final MenuBar.Menu likeMenu = new MenuBar.Menu.Builder("").icon(R.drawable.icon_like).onSingleTapUp(new Runnable() {
            public void run() {
                Core.getWorkerThreadHandler().post(loginrunnable);
            }
        }).build();

        // isAuthed is captured when the bar is built and picks the icon and the dialog texts. The
        // confirm handler checks ownership again with the session user it gets at that time.
        final MenuBar.Menu flagMenu = new MenuBar.Menu.Builder("").icon(isAuthed ? R.drawable.icon_delete : R.drawable.icon_flag).onSingleTapUp(new Runnable() {
            public void run() {
                // The Builder.
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                // Specific.
                final String buttonString = mContext.getString(isAuthed ? R.string.photo_delete : R.string.photo_flag);
                // The dialog is configured here but shown through the main-thread handler at the
                // end of this callback.
                builder.setTitle(buttonString);
                builder.setMessage(isAuthed ? R.string.photo_delete_confirm : R.string.photo_flag_confirm);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Worker thread.
                        Core.getWorkerThreadHandler().post(new Runnable() {
                            // On the worker thread, loginRequired may prompt for login, then the
                            // session is checked before any server call.
                            public void run() {
                                Schema.AuthUser userauth = SessionManager.loginRequired(context, R.string.loginrequired_flag);

                                if (SessionManager.isSessionValid()) {
                                    final DisplayItem item = mGridLayer.getDisplayItemForSlotId(mGridLayer.getCurrentSelectedSlot());
                                    if (item == null) return;

                                    MediaItem mediaItem = item.mItemRef;
                                    if (mediaItem == null) return;

                                    // Delete own media items, flag those of other users.
                                    if (mediaItem.mUserID == userauth.userid) {
                                        // Owners delete their item and everyone else flags it. The
                                        // decision uses the user returned by loginRequired, not
                                        // the captured isAuthed.
                                        LiveShareServerAdapter.setMediaDeleted(context, userauth, mediaItem.mId, true);
                                        Core.getMainThreadHandler().post(new Runnable() {
                                            public void run() {
                                                // Display to user.
                                                Toast.makeText(context, "Photo deleted.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        LiveShareServerAdapter.setMediaFlag(context, userauth, mediaItem.mId, true);
                                        Core.getMainThreadHandler().post(new Runnable() {
                                            public void run() {
                                                // Display to user.
                                                Toast.makeText(context, "Photo flagged.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } else {
                                    // Main Thread.
                                    Core.getMainThreadHandler().post(new Runnable() {
                                        public void run() {
                                            // The cancel text follows the captured isAuthed, not
                                            // the ownership check above.
                                            Toast.makeText(context, isAuthed ? R.string.photo_delete_canceled : R.string.photo_flag_canceled, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                        // Dismisses at once; the posted work goes on regardless of the dialog.
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

                // Show the alert dialog on the main thread.
                Core.getMainThreadHandler().post(new Runnable() {
                    public void run() {
                        builder.show();
                    }
                });
            }
        }).build();

        // Layouts: consumption mode gives slideshow and share. Outside selection, personal streams
        // get like, comment and flag, and other events add share first. In selection, personal
        // streams get an empty bar and others share alone.
        if (App.isConsumptionMode()) {
            this.mFullscreenMenu.setMenus(new MenuBar.Menu[] { slideshowMenu, shareMenu });
            this.mFullscreenMenuItemIndex.clear();
            this.mFullscreenMenuItemIndex.add(Integer.valueOf(SLIDESHOW_BUTTON)); // button index 0
            this.mFullscreenMenuItemIndex.add(Integer.valueOf(SHARE_BUTTON)); // button index 1
        } else {
            if (!inSelectionMode) {
                if (mCurrentEvent != null && mCurrentEvent.isPersonalStream()) {
                    this.mFullscreenMenu.setMenus(new MenuBar.Menu[] { likeMenu, commentMenu, flagMenu });
                    this.mFullscreenMenuItemIndex.clear();
                    this.mFullscreenMenuItemIndex.add(Integer.valueOf(LIKE_BUTTON)); // button index 0
                    this.mFullscreenMenuItemIndex.add(Integer.valueOf(COMMENT_BUTTON)); // button index 1
                    this.mFullscreenMenuItemIndex.add(Integer.valueOf(FLAG_BUTTON)); // button index 2
                } else {
                    this.mFullscreenMenu.setMenus(new MenuBar.Menu[] { shareMenu, likeMenu, commentMenu, flagMenu });
                    this.mFullscreenMenuItemIndex.clear();
                    this.mFullscreenMenuItemIndex.add(Integer.valueOf(SHARE_BUTTON)); // button index 0
                    this.mFullscreenMenuItemIndex.add(Integer.valueOf(LIKE_BUTTON)); // button index 1
                    this.mFullscreenMenuItemIndex.add(Integer.valueOf(COMMENT_BUTTON)); // button index 2
                    this.mFullscreenMenuItemIndex.add(Integer.valueOf(FLAG_BUTTON)); // button index 3
                }
            } else {
                if (mCurrentEvent != null && mCurrentEvent.isPersonalStream()) {
                    // With an empty bar, getMenuItemIndex returns -1 for every button id.
                    this.mFullscreenMenu.setMenus(new MenuBar.Menu[] {});
                    this.mFullscreenMenuItemIndex.clear();
                } else {
                    this.mFullscreenMenu.setMenus(new MenuBar.Menu[] { shareMenu });
                    this.mFullscreenMenuItemIndex.clear();
                    this.mFullscreenMenuItemIndex.add(Integer.valueOf(SHARE_BUTTON)); // button index 0
                }
            }
        }
    }

    /**
     * Linear search of the current layout; returns -1 when the id is not shown. In consumption
     * mode SHARE_BUTTON maps to 1 and LIKE_BUTTON to -1.
     */
    protected int getMenuItemIndex(final int selectedButtonId) {
        for (int i = 0; i < this.mFullscreenMenuItemIndex.size(); i++) {
            if (this.mFullscreenMenuItemIndex.get(i).intValue() == selectedButtonId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sorts the selection into one of three kinds (a single item, several items of one type, or
     * mixed or several buckets), then joins the option groups that fit and stores them on the
     * bottom bar's last entry.
     */
    protected void buildMoreOptions() {
        /*
         * Action all: 
         * - Details app.
         * 
         * Action single item: 
         * - Show on map
         * 
         * Action image all: 
         * - Image Rotate L & R
         * 
         * Action image single item: 
         * - Set as (no Picasa) 
         * - Crop (no Picasa)
         * - Set wallpaper (Picasa)
         */

        final ArrayList<MediaBucket> buckets = mGridLayer.getSelectedBuckets();
        // With more than one bucket, greaterThanOne is set. An empty selection leaves both flags
        // false and mediaType 0, so only Details is offered unless 0 equals MEDIA_TYPE_IMAGE.
        final int size = buckets.size();
        boolean greaterThanOne = false;
        int mediaType = 0;
        boolean singleItemMode = false;
        boolean picasa = false;
        if (size > 1) {
            greaterThanOne = true;
        } else if (size == 1) {
            MediaBucket bucket = buckets.get(0);
            MediaSet ms = bucket.mediaSet;
            // A bucket without a media set returns before any option is built, leaving the
            // previous options in place. Any mPicasaAlbumId other than -1 sets picasa, which
            // removes rotation and changes the single-image options.
            if (ms == null) {
                return;
            }
            // Check the type.
            if (ms.mPicasaAlbumId != -1L) {
                picasa = true;
            } else {
                picasa = false;
            }

            // Check the media bucket.
            if (bucket.mediaItems == null || bucket.mediaItems.size() == 0) {
                // A bucket with no item list stands for a whole set, so it counts as mixed, just
                // like several buckets.
                greaterThanOne = true;
            } else {
                ArrayList<MediaItem> items = bucket.mediaItems;
                final int len = items.size();
                // Every item is compared with the first item's type; for example image, image,
                // video sets greaterThanOne. A list of exactly one item sets singleItemMode
                // instead.
                mediaType = items.get(0).getMediaType();
                if (len != 1) {
                    for (int i = 1; i < len; i++) {
                        if (items.get(i).getMediaType() != mediaType) {
                            greaterThanOne = true;
                            break;
                        }
                    }
                } else {
                    singleItemMode = true;
                }
            }
        }

        // Details is always the first option.
        final PopupMenu.Option[] optionsAll = new PopupMenu.Option[] { new PopupMenu.Option(mContext.getString(R.string.details), mContext.getResources().getDrawable(R.drawable.ic_menu_view_details), new Runnable() {
            public void run() {
                final ArrayList<MediaBucket> buckets = mGridLayer.getSelectedBuckets();
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.details));
                boolean foundDataToDisplay = true;
                // When there are no buckets or no strings, no dialog shows, but deselectAll still
                // runs.
                if (buckets == null) {
                    foundDataToDisplay = false;
                } else {
                    final CharSequence[] strings = DetailMode.populateDetailModeStrings(mContext, buckets);
                    if (strings == null) {
                        foundDataToDisplay = false;
                    } else {
                        builder.setItems(strings, null);
                    }
                }
                // The selection is cleared before the dialog appears, after its strings were built
                // from the selection.
                mGridLayer.deselectAll();

                // Display.
                if (foundDataToDisplay) {
                    builder.setNeutralButton(R.string.details_ok, null);
                    Core.getMainThreadHandler().post(new Runnable() {
                        public void run() {
                            builder.show();
                        }
                    });
                }
            }
        }) };

        // Show on map is added only for a single item whose latitude and longitude are both
        // nonzero.
        final PopupMenu.Option[] optionsSingle = new PopupMenu.Option[] { new PopupMenu.Option(mContext.getString(R.string.show_on_map), mContext.getResources().getDrawable(R.drawable.ic_menu_mapmode), new Runnable() {
            public void run() {
                final ArrayList<MediaBucket> buckets = mGridLayer.getSelectedBuckets();
                final MediaItem item = MediaBucketList.getFirstItemSelection(buckets);
                if (item != null) {
                    mGridLayer.deselectAll();
                    Util.openMaps(mContext, item.mLatitude, item.mLongitude);
                }
            }
        }) };

        // Rotate.
        final PopupMenu.Option[] optionImageMultiple;
        // When picasa is set, the rotate group is empty, so the concat calls below add nothing.
        if (picasa) {
            optionImageMultiple = new PopupMenu.Option[] {};
        } else {
            optionImageMultiple = new PopupMenu.Option[] { new PopupMenu.Option(mContext.getString(R.string.rotate_left), mContext.getResources().getDrawable(R.drawable.ic_menu_rotate_left), new Runnable() {
                public void run() {
                    // Negative degrees rotate left and positive degrees rotate right.
                    mGridLayer.rotateSelectedItems(-90.0f);
                }
            }), new PopupMenu.Option(mContext.getString(R.string.rotate_right), mContext.getResources().getDrawable(R.drawable.ic_menu_rotate_right), new Runnable() {
                public void run() {
                    mGridLayer.rotateSelectedItems(90.0f);
                }
            }) };
        }

        // Set as.
        final PopupMenu.Option[] optionImageSingle;
        // When picasa is set, the only single-image option is set as wallpaper, and it acts only
        // if the item's parent set has an album id.
        if (picasa) {
            optionImageSingle = new PopupMenu.Option[] { new PopupMenu.Option(mContext.getString(R.string.set_as_wallpaper), mContext.getResources().getDrawable(R.drawable.ic_menu_set_as), new Runnable() {
                public void run() {
                    final ArrayList<MediaBucket> buckets = mGridLayer.getSelectedBuckets();
                    final MediaItem item = MediaBucketList.getFirstItemSelection(buckets);
                    // Reads the item before deselectAll, because getFirstItemSelection works on
                    // the selection that deselectAll clears.
                    if (item != null) {
                        mGridLayer.deselectAll();

                        // Picasa item?
                        if (item.mParentMediaSet.mPicasaAlbumId != -1L) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setClass(mContext, Photographs.class);
                            intent.setData(Uri.parse(item.mContentUri));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            ((Activity) mContext).startActivityForResult(intent, 0);
                        }
                    }
                }
            }) };
        } else {
            optionImageSingle = new PopupMenu.Option[] { new PopupMenu.Option(mContext.getString(R.string.set_as), mContext.getResources().getDrawable(R.drawable.ic_menu_set_as), new Runnable() {
                public void run() {
                    final ArrayList<MediaBucket> buckets = mGridLayer.getSelectedBuckets();
                    final MediaItem item = MediaBucketList.getFirstItemSelection(buckets);
                    if (item != null) {
                        mGridLayer.deselectAll();

                        // Picasa item?
                        if (item.mParentMediaSet.mPicasaAlbumId != -1L) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setClass(mContext, Photographs.class);
                            intent.setData(Uri.parse(item.mContentUri));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            ((Activity) mContext).startActivityForResult(intent, 0);
                        } else {
                            final Intent intent = Util.createSetAsIntent(Uri.parse(item.mContentUri), item.mMimeType);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            ((Activity) mContext).startActivity(Intent.createChooser(intent, mContext.getText(R.string.set_image)));
                        }
                    }
                }
            }), new PopupMenu.Option(mContext.getString(R.string.crop), mContext.getResources().getDrawable(R.drawable.ic_menu_crop), new Runnable() {
                public void run() {
                    final ArrayList<MediaBucket> buckets = mGridLayer.getSelectedBuckets();
                    final MediaItem item = MediaBucketList.getFirstItemSelection(buckets);
                    if (item != null) {
                        mGridLayer.deselectAll();
                        // Crop uses request code 100 and attach uses 0, so the hosting activity
                        // can tell their results apart.
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setClass(mContext, CropImage.class);
                        intent.setData(Uri.parse(item.mContentUri));
                        ((Activity) mContext).startActivityForResult(intent, 100);
                    }
                }
            }) };
        }
        // Examples: several buckets give Details only. Several images of one type give Details
        // plus rotate. One image with coordinates and no album id gives Details, Show on map, Set
        // as, Crop, Rotate left and Rotate right.
        PopupMenu.Option[] options = optionsAll;
        if (!greaterThanOne) {
            if (!singleItemMode) {
                if (mediaType == MediaItem.MEDIA_TYPE_IMAGE) {
                    options = concat(options, optionImageMultiple);
                }
            } else {
                // Retrieve the item.
                MediaItem item = MediaBucketList.getFirstItemSelection(buckets);
                // Maps?
                final boolean nonZeroLat = item.mLatitude != 0 && item.mLongitude != 0;
                // Both coordinates must be nonzero; an item at latitude 0 and longitude 10 gets no
                // map option.
                if (nonZeroLat) {
                    options = concat(options, optionsSingle);
                }
                // Photo?
                if (mediaType == MediaItem.MEDIA_TYPE_IMAGE) {
                    options = concat(options, optionImageSingle);
                    options = concat(options, optionImageMultiple);
                }
            }
        }
        // More is the last entry of every bottom menu.
        final int len = mSelectionMenuBottom.getMenus().length;
        mSelectionMenuBottom.getMenus()[len - 1].options = options;
    }

    /**
     * Returns a new array with A's entries followed by B's; for lengths 1 and 2 the result has 3
     * entries, and neither input is changed.
     */
    protected static final PopupMenu.Option[] concat(PopupMenu.Option[] A, PopupMenu.Option[] B) {
        final int aLen = A.length;
        final int bLen = B.length;
        final PopupMenu.Option[] C = new PopupMenu.Option[aLen + bLen];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    /**
     * Puts "N items", or "1 item" for exactly one, at index 1 of the top bar, the placeholder slot
     * from buildTopMenu; zero reads as "0 items".
     */
    public void updateNumItemsSelected(int numItems) {
        final String items = " " + mContext.getString(numItems == 1 ? R.string.item : R.string.items);
        final MenuBar.Menu selectMenu = new MenuBar.Menu.Builder(numItems + items).config(MenuBar.MENU_TITLE_STYLE_TEXT).build();
        mSelectionMenuTop.updateMenu(selectMenu, 1);
    }

    /**
     * Each zoom action marks the grid dirty after zooming so the grid redraws.
     */
    private final Runnable mZoomInButtonAction = new Runnable() {
        @Override
        public void run() {
            mGridLayer.zoomInToSelectedItem();
            mGridLayer.markDirty(1);
        }
    };

    private final Runnable mZoomOutButtonAction = new Runnable() {
        @Override
        public void run() {
            mGridLayer.zoomOutFromSelectedItem();
            mGridLayer.markDirty(1);
        }
    };

    /**
     * Called by the confirm option of the delete popup.
     */
    protected void deleteSelection() {
        this.mGridLayer.deleteSelection();
    }

    /**
     * Updates visibility at once, because updateViews does nothing while the grid is null.
     */
    public void setGridLayer(final GridLayer layer) {
        mGridLayer = layer;
        updateViews();
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Ignores repeated values, so setting the current mode again triggers no updateViews.
     */
    public void setMode(int mode) {
        if (mMode != mode) {
            mMode = mode;
            updateViews();
        }
    }

    // Position the Actors.
    @Override
    protected void onSizeChanged() {
        // Lays out every child for the new size. With height 800 at density 1, the time bar sits
        // at y 752, and the selection and fullscreen bars at y 755, each 45 high.
        final float w = mWidth;
        final float h = mHeight;

        // Any open bottom popup is closed first, because the bar it belongs to is about to move.
        closeSelectionMenu();
        mTimeBar.setPosition(0, h - 48.0f * PixelDensity.PIXEL_DENSITY);
        mTimeBar.setSize(w, 48.0f * PixelDensity.PIXEL_DENSITY);

        mSelectionMenuTop.setPosition(0, 0);
        mSelectionMenuTop.setSize(w, 45.0f * PixelDensity.PIXEL_DENSITY);

        mSelectionMenuBottom.setPosition(0, h - 45.0f * PixelDensity.PIXEL_DENSITY);
        mSelectionMenuBottom.setSize(w, 45.0f * PixelDensity.PIXEL_DENSITY);

        mFullscreenMenu.setPosition(0, h - 45.0f * PixelDensity.PIXEL_DENSITY);
        mFullscreenMenu.setSize(w, 45.0f * PixelDensity.PIXEL_DENSITY);

        // The path bar starts 4 density units above the top edge.
        mPathBar.setPosition(0, -4.0f * PixelDensity.PIXEL_DENSITY);
        computeSizeForPathbar();

        mTopRightButton.setPosition(w - mTopRightButton.getWidth(), 0);
        mBottomRightButton.setPosition(w - mBottomRightButton.getWidth(), mHeight - mBottomRightButton.getHeight());

        // The zoom pair sits just above the 45-unit bottom bar, against the right edge. At width
        // 480, height 800 and density 1, zoom in is at x 413.334 and zoom out at x 346.668, both
        // at y 713.
        float tempPosY = h - 45.0f * PixelDensity.PIXEL_DENSITY - mZoomInButton.getHeight();
        mZoomInButton.setPosition(w - mZoomInButton.getWidth(), tempPosY);
        mZoomOutButton.setPosition(w - mZoomInButton.getWidth() * 2, tempPosY);

        // Time bar hidden.
        mTimeBar.setHidden(true);
    }

    protected void computeSizeForPathbar() {
        // Fullscreen leaves a 32-unit margin and other states 120. At width 480 and density 1.5
        // the margin is 48, so the bar is 432 wide and ceil(58.5) = 59 high.
        final float margin = (mGridLayer.getState() == GridLayer.STATE_FULL_SCREEN ? 32 : 120) * PixelDensity.PIXEL_DENSITY;
        float width = mWidth - margin;
        mPathBar.setSize(width, FloatMath.ceil(39.0f * PixelDensity.PIXEL_DENSITY));
        mPathBar.recomputeComponents();
    }

    public void setFeed(MediaFeed feed, int startIndex, boolean removeTopBar) {
        mTimeBar.setFeed(feed, startIndex, removeTopBar);
    }

    public void onGridStateChanged() {
        updateViews();
    }

    /**
     * Turns mode and grid state into visibility and queues a fullscreen rebuild; nothing happens
     * while no grid is set.
     */
    protected void updateViews() {
        if (mGridLayer != null) {
            // The queued rebuild has no focus item, so ownership comes from the grid's current
            // slot.
            synchronized (mQueueBuildFullscreenMenu) {
                mQueueBuildFullscreenMenu = true;
                mFocusMediaItem = null;
            }
            int state = mGridLayer.getState();
            final boolean inSelectionMode = (mMode == MODE_SELECT);
            final boolean fullscreen = (state == GridLayer.STATE_FULL_SCREEN);
            // The media sets and timeline states both count as a single image for the time bar.
            boolean oneImage = state == GridLayer.STATE_MEDIA_SETS || state == GridLayer.STATE_TIMELINE;
            // The top bar shows only in selection mode outside fullscreen.
            mSelectionMenuTop.setHidden(!inSelectionMode || fullscreen);
            // The bottom selection bar is always hidden here, whatever the mode.
            mSelectionMenuBottom.setHidden(true);
            // The fullscreen bar shows in fullscreen or in selection mode.
            mFullscreenMenu.setHidden(!fullscreen && !inSelectionMode);
            // The zoom buttons copy the fullscreen bar's hidden flag set on the line above, so
            // these lines must stay in this order.
            mZoomInButton.setHidden(mFullscreenMenu.isHidden());
            mZoomOutButton.setHidden(mFullscreenMenu.isHidden());

            // Timebar.
            mTimeBar.setHidden(fullscreen || inSelectionMode || oneImage);
            mTimeBar.setHidden(true);

            // Pathbar.
            mPathBar.setHidden(inSelectionMode);

            // Asset control.
            mTopRightButton.setHidden(inSelectionMode || fullscreen);
            // The corner buttons show only in normal mode outside fullscreen.
            mBottomRightButton.setHidden(inSelectionMode || fullscreen);
            // The path bar margin depends on the fullscreen state, so its size is recomputed on
            // every update.
            computeSizeForPathbar();
        }
    }

    public final TimeBar getTimeBar() {
        return mTimeBar;
    }

    public final PathBarLayer getPathBar() {
        return mPathBar;
    }

    public final GridLayer getGridLayer() {
        return mGridLayer;
    }

    /**
     * Runs each frame: it rebuilds the fullscreen bar (cheap unless the style changed), then
     * clears the queued request, steps the fade, runs the hide countdown, and returns true while
     * more frames are needed.
     */
    public boolean update(RenderView view, float frameInterval) {
        synchronized (mQueueBuildFullscreenMenu) {
            buildFullscreenMenu(mFocusMediaItem);
            mQueueBuildFullscreenMenu = false;
            mFocusMediaItem = null;
        }
        // The fade to full opacity runs four times faster than other fades, because the frame
        // interval is scaled by 4 when the target is 1.
        float t = 1.0f;
        if (mAlpha == 1.0f) {
            t *= 4;
        }
        mAnimAlpha = FloatUtils.animate(mAnimAlpha, mAlpha, frameInterval * t);
        // The flag is taken before the countdown advances. A countdown that stood at zero when
        // this frame began does not alone make the return value true.
        boolean countdownAtStart = mTimeElapsedSinceFullOpacity == 0.0f;
        // The countdown runs only with auto-hide on, a target of full opacity and no selection
        // mode; once it passes 5.0 the target drops to 0.
        if (mAutoHide && mAlpha == 1.0f && mMode != MODE_SELECT) {
            mTimeElapsedSinceFullOpacity += frameInterval;
            if (mTimeElapsedSinceFullOpacity > 5.0f) {
                setAlpha(0.0f);
            }
        }
        // True while the shown opacity is still moving toward the target, or while a countdown
        // already under way is below 5.0.
        return mAnimAlpha != mAlpha || (mTimeElapsedSinceFullOpacity < 5.0f && !countdownAtStart);
    }

    public void renderOpaque(RenderView view, GL11 gl) {
        // We have nothing opaque to render, this layer is completely transparent.
    }

    /**
     * Only sets the opacity that the view applies; the children draw themselves through the lists
     * filled in generate.
     */
    public void renderBlended(RenderView view, GL11 gl) {
        // Render with the desired level of opacity.
        view.setAlpha(mAnimAlpha);
    }

    /**
     * A render is requested only when the target changes and the view is known. A target of 1
     * restarts the countdown even if it was already 1, so repeated reveals keep the HUD up.
     */
    public void setAlpha(float alpha) {
        final float prevAlpha = mAlpha;
        mAlpha = alpha;
        if (prevAlpha != alpha && mView != null) {
            mView.requestRender();
        }
        if (alpha == 1.0f) {
            mTimeElapsedSinceFullOpacity = 0.0f;
        }
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setTimeBarTime(long time) {
    }

    /**
     * Registers this layer in all four lists, captures the view for later render requests, then
     * lets each child add itself after it.
     */
    public void generate(RenderView view, RenderView.Lists lists) {
        mView = view;
        lists.opaqueList.add(this);
        lists.blendedList.add(this);
        lists.hitTestList.add(this);
        lists.updateList.add(this);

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

    /**
     * The layer itself has no hit area and consumes no touches; its children were registered in
     * the hit-test list separately.
     */
    public boolean containsPoint(float x, float y) {
        return false;
    }

    /**
     * Closes the bottom popup and returns to normal mode, which reruns updateViews when the mode
     * changes.
     */
    public void cancelSelection() {
        mSelectionMenuBottom.close();
        closeSelectionMenu();
        setMode(MODE_NORMAL);
    }

    public void closeSelectionMenu() {
        mSelectionMenuBottom.close();
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean isLoaded() {
        return mLoadingLayer.isLoaded();
    }

    /**
     * Resets the loading layer and rebuilds the time bar strings from the cached context.
     */
    void reset() {
        mLoadingLayer.reset();
        mTimeBar.regenerateStringsForContext(mContext);

    }

    /**
     * The target opacity (mAlpha), the shown opacity that update() moves toward it (mAnimAlpha),
     * and the auto-hide countdown, which setAlpha(1) resets.
     */
    protected boolean mAutoHide = false;
    protected float mAlpha = 1.0f;
    protected float mAnimAlpha = 1.0f;
    protected float mTimeElapsedSinceFullOpacity = 0.0f;
    /**
     * Caption and position label for the fullscreen item, toggled by swapFullscreenLabel.
     */
    private String mCachedCaption;
    private String mCachedCurrentLabel;
    private String mCachedPosition;
    /**
     * Read from the intent extra in the constructor. It may be null, and the like, comment, share
     * and e-mail paths check for that.
     */
    private Schema.Event mCurrentEvent;

    /**
     * Builds the position label; index 3 of total 12 gives "3/12". The label starts as the
     * position, and the caption is kept for swapping. A null item changes nothing.
     */
    public void fullscreenSelectionChanged(MediaItem item, int index, int total) {
        if (item != null) {
            String position = index + "/" + total;
            mCachedCaption = item.mCaption;
            mCachedPosition = position;
            mCachedCurrentLabel = position;
            mPathBar.changeLabel(position);

            // Outside consumption mode, queues a rebuild for this item and updates the like and
            // comment icons in place, because the rebuild returns early when the style is
            // unchanged.
            if (!App.isConsumptionMode()) {
                synchronized (mQueueBuildFullscreenMenu) {
                    mQueueBuildFullscreenMenu = true;
                    mFocusMediaItem = item;
                }
                // Looks up positions in the current layout, so the like and comment buttons must
                // be shown.
                mFullscreenMenu.getMenus()[getMenuItemIndex(LIKE_BUTTON)].icon = (item.mMyRanking == 0 ? R.drawable.icon_like : R.drawable.icon_liked);
                mFullscreenMenu.getMenus()[getMenuItemIndex(COMMENT_BUTTON)].icon = (item.mCommentCount == 0 ? R.drawable.icon_comment : R.drawable.icon_commented);
                // mView comes from generate and must be set before the first fullscreen selection
                // change.
                mView.requestRender();
            }
        }
    }

    /**
     * Gathers content URIs and a MIME type from the selection, builds one send intent, turns each
     * activity that can handle it into an option, and stores the options on the fullscreen share
     * entry; with no URIs the options become null.
     */
    private void updateShareMenu() {
        // Build the appropriate content Uri.
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        MediaItem imageItem = null;
        int mediaType = -1;
        String contentType = null;

        // Update share button.
        final ArrayList<MediaBucket> selection = mGridLayer.getSelectedBuckets();
        if (!selection.isEmpty()) {
            final int numBuckets = selection.size();
            for (int j = 0; j < numBuckets; j++) {
                MediaBucket bucket = selection.get(j);
                // If there are no items selected, get all the items within the bucket.
                final ArrayList<MediaItem> items;
                final int count;
                // A bucket with no item list stands for its whole set, so the set's items are
                // used, with getNumItems as the count.
                if (bucket.mediaItems == null || bucket.mediaItems.isEmpty()) {
                    if (bucket.mediaSet != null) {
                        items = bucket.mediaSet.getItems();
                        count = bucket.mediaSet.getNumItems();
                    } else {
                        items = null;
                        count = 0;
                    }
                } else {
                    items = bucket.mediaItems;
                    count = items.size();
                }
                // items must hold at least count entries; only the null check near the end shields
                // the content URI read.
                for (int i = 0; i < count; i++) {
                    MediaItem item = items.get(i);

                    // The first item with a valid id supplies the id for the Facebook and Twitter
                    // links. Without one, those targets get the share as it is.
                    if (item != null && item.mId != -1L) {
                        // Remember the first item with a valid id.
                        if (imageItem == null) {
                            imageItem = item;
                        }
                    }

                    // The type comes from the first item. Any parent set turns it into text/plain,
                    // which sends the share down the e-mail text path; for example image/jpeg with
                    // a parent set becomes text/plain.
                    if (contentType == null) {
                        // Save the type of the first item.
                        // Once type has been initialized, it cannot be null again.
                        contentType = item.mMimeType;
                        mediaType = item.getMediaType();
                        MediaSet set = item.mParentMediaSet;
                        if (set != null) {
                            contentType = "text/plain";
                        }
                    }
                    if (mediaType != item.getMediaType()) {
                        // There are different media types. Therefore, we need to treat them as binary data.
                        if (!contentType.contains("text")) {
                            // We're dealing with media.
                            contentType = "*/*";
                        }
                    }
                    // Items without a content URI still count toward the type and the first id,
                    // but add no URI.
                    if (item.mContentUri == null) {
                        continue;
                    }
                    Uri uri = Uri.parse(item.mContentUri);
                    uris.add(uri);
                }
            }
        }
        final MediaItem finalImageItem = imageItem;
        PopupMenu.Option[] options = null;
        if (uris.size() != 0) {
            final Intent intent = new Intent();
            // Covers a first item whose MIME type was null and that had no parent set.
            if (contentType == null) {
                contentType = "image/jpeg";
            }
            // Text types go through buildAndAddEmailText; media uses ACTION_SEND with one stream,
            // or ACTION_SEND_MULTIPLE with the whole list.
            if (contentType.contains("text")) {
                buildAndAddEmailText(uris, contentType, intent);
            } else {
                if (uris.size() == 1) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putExtra(Intent.EXTRA_STREAM, uris);
                }
                intent.setType(contentType);
            }
            // This must come after buildAndAddEmailText, whose setFlags call replaces any flags
            // set earlier.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Get list of possible components that can handle this URI.
            final PackageManager packageManager = mContext.getPackageManager();
            // Every activity that resolves the intent becomes one option, in resolution order,
            // with its loaded label and icon.
            final List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
            final int resLen = resInfo.size();
            options = new PopupMenu.Option[resLen];
            for (int i = 0; i != resLen; i++) {
                final ResolveInfo res = resInfo.get(i);
                final String label = res.loadLabel(packageManager).toString();
                // The label, compared as a plain string, picks any special handling; every other
                // label starts the intent unchanged.
                options[i] = new PopupMenu.Option(label, res.loadIcon(packageManager), new Runnable() {
                    public void run() {
                        // Do not allow share to happen without a current event.
                        if (mCurrentEvent == null) return;

                        // Facebook.
                        if (label.equals("Facebook") && finalImageItem != null) {
                            setupFacebookFeedDialog(finalImageItem);

                            // Mail.
                        } else if (label.equals("Mail") || label.equals("Gmail")) {
                            // setupEmailImage fetches the first URI, stores it in MediaStore and
                            // swaps the stream extra for it, on the worker thread. If the fetch
                            // fails, the intent is still started with its original extras.
                            Core.getWorkerThreadHandler().post(new Runnable() {
                                // Both run on the worker thread, so the image download and the
                                // activity start come after the e-mail attachment is swapped in.
                                public void run() {
                                    setupEmailImage(uris, intent);
                                    startResolvedActivity(intent, res);
                                }
                            });

                            // Twitter and messaging share a text link.
                        } else if ((label.equals("Twitter") || label.equals("Messaging")) && finalImageItem != null) {
                            intent.setAction(Intent.ACTION_SEND);
                            String message;
                            // Personal streams share the content URI; other streams share a link
                            // built from the event id and the item id.
                            if (mCurrentEvent.isPersonalStream()) {
                                message = mContext.getString(R.string.share_twitter_message1) + " " + finalImageItem.mContentUri + ". " + mContext.getString(R.string.share_twitter_message2);
                            } else {
                                message = mContext.getString(R.string.share_twitter_message1) + " http://www.photostream.example/stream/" + mCurrentEvent.eventid + "/" + finalImageItem.mId + ". " + mContext.getString(R.string.share_twitter_message2);
                            }
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            startResolvedActivity(intent, res);

                        } else {
                            startResolvedActivity(intent, res);
                        }
                    }

                });
            }
        }
        // The lookup finds where the share entry sits in the current fullscreen menu layout.
        mFullscreenMenu.getMenus()[getMenuItemIndex(SHARE_BUTTON)].options = options;
    }

    /**
     * Posts to the main thread. A valid session goes straight to the feed dialog; otherwise
     * FacebookLogin runs first, and it needs an Activity.
     */
    private void setupFacebookFeedDialog(final MediaItem selectedMediaItem) {
        // The login and the feed dialog show on the main thread.
        Core.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The listener class below serves both paths, so the feed parameters are built in
                // one place.
                Facebook facebook = Facebook.getSession();
                if (facebook.isSessionValid()) {
                    new FacebookLoginListenerImpl().onFacebookLoginSuccess();
                } else {
                    if (!(mContext instanceof Activity)) {
                        // Bad context.
                        Log.e(TAG, "Facebook Login: Context wasn't an Activity.  Aborted.");
                        return;
                    } else {
                        FacebookLogin fbl = new FacebookLogin();
                        fbl.setFbListener(new FacebookLoginListenerImpl());
                        fbl.login((Activity) mContext);
                    }
                }

            }

            // Builds the feed dialog only for public streams; for other streams a successful login
            // does nothing more. A login failure is ignored.
            class FacebookLoginListenerImpl implements FacebookLogin.FacebookLoginListener
            {
                @Override
                public void onFacebookLoginSuccess() {
                    Facebook fb = Facebook.getSession();

                    Bundle params = new Bundle();
                    
                    if (mCurrentEvent.isPublicStream()) {
                        Schema.UserList.User currentUser = null;
                        if (SessionManager.isSessionValid()) {
                            // The description uses the first user entry of the logged-in profile.
                            currentUser = SessionManager.getUserProfile().userlist[0];
                        }

                        params.putString("name", mCurrentEvent.name);
                        params.putString("caption", mContext.getString(R.string.facebook_sharephotos_caption));
                        if (currentUser != null) {
                            String userName;
                            // Takes the first name, or the last name when the first is blank; a
                            // description is added only if the chosen name is not blank.
                            if (StringUtils.isNotBlank(currentUser.first_name)) {
                                userName = currentUser.first_name;
                            } else {
                                userName = currentUser.last_name;
                            }
                            if (StringUtils.isNotBlank(userName)) {
                                params.putString("description", userName + " " + mContext.getString(R.string.facebook_sharephotos_description));
                            }
                        }
                        // The link holds the event id and the item id, with the current time in
                        // milliseconds added as a query value.
                        params.putString("link", "http://photostream.example/stream/" + mCurrentEvent.eventid + "/" + selectedMediaItem.mId + "?t=" + System.currentTimeMillis());

                        // FeedDialogListener handles the result of the dialog.
                        fb.dialog(mContext, "feed_dialog", params, new FeedDialogListener());
                    }
                }

                @Override
                public void onFacebookLoginFailure(String message) {
                    
                }
            }
        });
    }

    /**
     * Downloads the first URI through java.net.URL, decodes it, stores it with MediaStore, and
     * replaces the stream extra with the stored image's Uri and the type with image/png. A URL or
     * IO error returns with the intent unchanged.
     */
    private void setupEmailImage(final ArrayList<Uri> uris, Intent intent) {
        // Load full image.
        Bitmap picToBeEmailed;
        try {
            // java.net.URL accepts only schemes with a registered handler, so a content: URI
            // throws MalformedURLException and takes the early return.
            picToBeEmailed = BitmapFactory.decodeStream((InputStream) new URL(uris.get(0).toString()).getContent());
        } catch (MalformedURLException e) {
            Log.d(TAG, "Invalid image url; e-mail aborted.");
            return;
        } catch (IOException e) {
            Log.d(TAG, "Couldn't load image; e-mail aborted.");
            return;
        }
        // Put image in content provider and send the Uri.
        String urlStr = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), picToBeEmailed, "LiveShare", null);
        // A blank Uri from insertImage leaves the intent as it was.
        if (!StringUtils.isBlank(urlStr)) {
            Uri emailPictureUri = Uri.parse(urlStr);
            intent.putExtra(Intent.EXTRA_STREAM, emailPictureUri);
            intent.setType("image/png");
        }
    }

    /**
     * Builds a text send: the subject is singular or plural and ends with the event name, and the
     * body names the event and adds a stream link for public streams. The first URI is left out of
     * the text.
     */
    private void buildAndAddEmailText(final ArrayList<Uri> uris, String contentType, Intent intent) {
        intent.setAction(Intent.ACTION_SEND);
        // setFlags replaces every earlier flag, which is why updateShareMenu adds the read
        // permission after this call.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String subject = mContext.getString(uris.size() == 1 ? R.string.email_sharephoto_subject : R.string.email_sharephotos_subject);
        if (mCurrentEvent != null) {
            subject = subject + " " + mCurrentEvent.name;
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        StringBuilder message = new StringBuilder();
        if (mCurrentEvent != null) {
            message.append(mContext.getString(R.string.email_sharephotos_body1));
            message.append(" ");
            message.append(mCurrentEvent.name);
            message.append(" ");
            message.append(mContext.getString(R.string.email_sharephotos_body2));
            message.append("\n\n");
            if (mCurrentEvent.isPublicStream()) {
                message.append(mContext.getString(R.string.email_sharephotos_body3));
                message.append(" ");
                message.append("http://www.photostream.example/stream/");
                message.append(mCurrentEvent.eventid);
                message.append("\n\n");
            }
            // The body4 line is added only when several photos are shared.
            if (uris.size()>1) {
                message.append(mContext.getString(R.string.email_sharephotos_body4));                
            }
        } 
        // Append all the links but the first to the email text.
        for (int i = 1; i < uris.size(); i++) {
            // Each further link goes on its own line; with three URIs, the second and third follow
            // the body.
            message.append('\n');
            message.append(uris.get(i));
        }
        intent.putExtra(Intent.EXTRA_TEXT, message.toString());
        intent.setType(contentType);
    }

    /**
     * Copies the intent and makes it explicit for the chosen component, then starts it on the
     * worker thread. The copy is taken now, so later changes to the shared intent do not reach
     * this start.
     */
    private void startResolvedActivity(Intent intent, ResolveInfo info) {
        // Target the chosen component explicitly.
        final Intent resolvedIntent = new Intent(intent);
        ActivityInfo ai = info.activityInfo;
        resolvedIntent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
        Core.getWorkerThreadHandler().post(new Runnable() {
            public void run() {
                mContext.startActivity(resolvedIntent);
            }
        });
    }

    /**
     * A toast appears only when the dialog returns a post id; errors print stack traces, and
     * cancel and dismiss do nothing.
     */
    public class FeedDialogListener implements Facebook.DialogListener
    {
        @Override
        public void onComplete(Bundle values) {
            final String postId = values.getString("post_id");
            if (null != postId) {
                // Display to user.
                Toast.makeText(mContext, "Photo posted to your Facebook wall.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFacebookError(FacebookError e) {
            e.printStackTrace();
        }

        @Override
        public void onError(DialogError e) {
            e.printStackTrace();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onDismiss() {
        }
    }

    /**
     * Enables or disables hiding the HUD after a period at full opacity.
     * 
     * @param b true to hide automatically
     */
    public void autoHide(boolean b) {
        // Only turns the countdown on or off; update() does the hiding.
        mAutoHide = b;
    }

    public void clear() {
    }

    /**
     * When the shown label is the cached caption, or there is no caption, it switches to the
     * position; otherwise to the caption. With a null caption it always stays the position.
     */
    public void swapFullscreenLabel() {
        mCachedCurrentLabel = (mCachedCurrentLabel == mCachedCaption || mCachedCaption == null) ? mCachedPosition
                : mCachedCaption;
        mPathBar.changeLabel(mCachedCurrentLabel);
    }

    /**
     * Returns without effect while the feed is about to change.
     */
    public void enterSelectionMode() {
        GridLayer grid = mGridLayer;
        if (grid.feedAboutToChange()) {
            return;
        }
        // Pick intents lose share for good, because the share arrays are pointed at their NoShare
        // variants.
        if (grid.getPickIntent()) {
            mSingleViewIntentBottomMenu = mSingleViewIntentBottomMenuNoShare;
            mNormalBottomMenu = mNormalBottomMenuNoShare;
        }
        // Full opacity restarts the countdown before the mode change; the mode then stops the
        // hiding.
        setAlpha(1f);
        setMode(MODE_SELECT);
        // Updates the toolbar to leave out the delete command, if needed.
        if (grid.noDeleteMode()) {
            mSelectionMenuBottom.setMenus(mSingleViewIntentBottomMenu);
        } else {
            mSelectionMenuBottom.setMenus(mNormalBottomMenu);
        }
    }

    /**
     * Switches the bottom bar to the single-view-intent layout, which drops delete, as soon as one
     * selected bucket's set has an album id other than -1.
     */
    public void computeBottomMenu() {
        final ArrayList<MediaBucket> selection = mGridLayer.getSelectedBuckets();
        final MenuBar.Menu[] menus = mSelectionMenuBottom.getMenus();
        // The layout is already single-view-intent, so there is nothing to switch.
        if (menus == mSingleViewIntentBottomMenu) {
            return;
        }
        for (int i = 0, size = selection.size(); i < size; i++) {
            final MediaBucket bucket = selection.get(i);
            if (bucket != null && bucket.mediaSet != null) {
                if (bucket.mediaSet.mPicasaAlbumId != -1L) {
                    mSelectionMenuBottom.setMenus(mSingleViewIntentBottomMenu);
                    break;
                }
            }
        }
    }

    /**
     * Returns the fullscreen bar, typed as a plain Layer.
     */
    public Layer getMenuBar() {
        return mFullscreenMenu;
    }

    /**
     * Overrides the zoom visibility set by updateViews until updateViews runs again.
     */
    public void hideZoomButtons(boolean hide) {
        mZoomInButton.setHidden(hide);
        mZoomOutButton.setHidden(hide);
    }
}
