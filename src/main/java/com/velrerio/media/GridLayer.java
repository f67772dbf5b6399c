/*
 * The feed's listener callbacks only set flags and post one coalesced runnable to the Handler.
 * That runnable runs layout, which counts slots, opens a lone set at once, keeps fullscreen on the
 * same item, and clamps the selected slot and the scroll. Touches and keys return from
 * GridInputProcessor into onTap, onLongPress, scrollBy, moveFullscreenSelection and goBack. The
 * selection is kept per set in mSelection and turned into MediaBucket lists for the data source's
 * delete and rotate operations. Each frame, generate adds the HUD and then this layer's update,
 * which reports fullscreen changes to the HUD and keeps rendering while frames are dirty.
 */
package com.velrerio.media;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.velrerio.core.shared.PixelDensity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The gallery: the slots of a MediaFeed laid out in a sideways-scrolling grid, a fullscreen view
 * of one slot, and the selection. It is the RenderView's root layer and keeps the HUD in step.
 *
 * States: STATE_MEDIA_SETS shows the feed's sets; STATE_GRID_VIEW the items of the expanded set
 * (a feed of a single set is expanded at once); STATE_FULL_SCREEN one item. The feed calls back on
 * its own threads; GridLayer handles the changes on the thread that created it.
 */
public final class GridLayer extends Layer implements MediaFeed.Listener {
    private static final String TAG = "GridLayer";

    public static final int STATE_MEDIA_SETS = 0;
    public static final int STATE_GRID_VIEW = 1;
    public static final int STATE_FULL_SCREEN = 2;
    // Read by the HUD; this gallery has no timeline view, so it is never entered.
    public static final int STATE_TIMELINE = 3;

    /**
     * Operation codes handed to DataSource.performOperation.
     */
    private static final int OPERATION_DELETE = 0;
    private static final int OPERATION_ROTATE = 1;
    /**
     * Cap for the 1.5 zoom factor; starting from 1, the fifth step would give about 7.6 and is
     * clamped to 6.
     */
    private static final float MAX_ZOOM = 6.0f;
    /**
     * Delay between slideshow steps, including before the first one.
     */
    private static final long SLIDESHOW_INTERVAL_MS = 3000;

    private final Context mContext;
    private final int mSlotWidth;
    private final int mSlotHeight;
    private final GridLayoutInterface mLayout;
    private final HudLayer mHud;
    private final RenderView mView;
    private final GridInputProcessor mInputProcessor;
    private final Handler mHandler = new Handler();
    /**
     * Scratch point reused by hit tests and fullscreen moves.
     */
    private final PointF mTempPosition = new PointF();

    private DataSource mDataSource = null;
    private MediaFeed mFeed = null;
    private int mState = STATE_MEDIA_SETS;
    private int mNumSlots = 0;
    private int mCurrentSelectedSlot = 0;
    private MediaItem mCurrentItem = null;
    private float mScrollX = 0f;
    private float mZoomValue = 1.0f;
    /**
     * Number of frames for which update still asks for another render; set by markDirty.
     */
    private int mFramesDirty = 0;
    /**
     * Set whenever the fullscreen item or the slot count may have changed; update clears it after
     * telling the HUD.
     */
    private boolean mFullscreenChanged = false;
    private boolean mSlideshowMode = false;
    private boolean mViewIntent = false;
    private String mViewTitle = "";
    /**
     * Volatile because the feed writes it from its own threads.
     */
    private volatile boolean mFeedAboutToChange = false;
    /**
     * Stops mFeedChanged from being posted again before it has run; it is read and written under
     * the lock of mFeedChanged.
     */
    private boolean mFeedChangePosted = false;
    // A set maps to its selected items; null selects the whole set.
    private final LinkedHashMap<MediaSet, ArrayList<MediaItem>> mSelection = new LinkedHashMap<MediaSet, ArrayList<MediaItem>>();

    private final Runnable mFeedChanged = new Runnable() {
        public void run() {
            // Here this is the Runnable itself, the same lock onFeedChanged takes. The flag is
            // cleared before layout, so a change that arrives during layout posts a new run.
            synchronized (this) {
                mFeedChangePosted = false;
            }
            layout();
            mView.requestRender();
        }
    };

    private final Runnable mSlideshowStep = new Runnable() {
        public void run() {
            if (mSlideshowMode && mState == STATE_FULL_SCREEN && mNumSlots > 0) {
                // At the last slot the delta is minus the current slot, which wraps back to slot
                // 0; for example, slot 4 of 5 gives a delta of -4.
                moveFullscreenSelection(mCurrentSelectedSlot + 1 < mNumSlots ? 1 : -mCurrentSelectedSlot);
                // Posts itself again; the chain stops once the condition above fails.
                mHandler.postDelayed(this, SLIDESHOW_INTERVAL_MS);
            }
        }
    };

    public GridLayer(Context context, int slotWidth, int slotHeight, GridLayoutInterface layoutInterface,
            HudLayer hud, RenderView view) {
        mContext = context;
        mSlotWidth = slotWidth;
        mSlotHeight = slotHeight;
        mLayout = layoutInterface;
        mHud = hud;
        mView = view;
        mInputProcessor = new GridInputProcessor(context, this);
        // Registers with the HUD so the HUD can read the state and call back.
        hud.setGridLayer(this);
    }

    // Feed

    public void setDataSource(DataSource dataSource) {
        if (mFeed != null) {
            // The old feed is shut down before it is replaced.
            mFeed.shutdown();
        }
        mDataSource = dataSource;
        mFeed = new MediaFeed(mContext, dataSource, this);
        // The selection, slot count and scroll all describe the old feed's contents, so they are
        // reset.
        mSelection.clear();
        mNumSlots = 0;
        mCurrentSelectedSlot = 0;
        mScrollX = 0f;
        setState(STATE_MEDIA_SETS);
        mHud.setFeed(mFeed, 0, false);
        mHud.reset();
        // Started only after the HUD has the feed; the visible range is then set so loading begins
        // at the start of the grid.
        mFeed.start();
        updateVisibleRange();
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public MediaFeed getFeed() {
        return mFeed;
    }

    public void onFeedAboutToChange(MediaFeed feed) {
        // Only records the flag; nothing is laid out until onFeedChanged.
        mFeedAboutToChange = true;
    }

    public void onFeedChanged(MediaFeed feed, boolean needsLayout) {
        mFeedAboutToChange = false;
        // Changes that arrive before the Handler runs mFeedChanged collapse into one layout;
        // needsLayout is not used.
        synchronized (mFeedChanged) {
            if (mFeedChangePosted) {
                return;
            }
            mFeedChangePosted = true;
        }
        mHandler.post(mFeedChanged);
    }

    public boolean feedAboutToChange() {
        return mFeedAboutToChange;
    }

    /**
     * Recounts the slots after a feed change or a resize and keeps the fullscreen photo in view.
     */
    private void layout() {
        final MediaFeed feed = mFeed;
        if (feed == null) {
            return;
        }
        // A feed with exactly one set skips the sets view and opens that set, but only from
        // STATE_MEDIA_SETS and while no set is expanded.
        if (mState == STATE_MEDIA_SETS && !feed.hasExpandedMediaSet() && feed.getNumSlots() == 1) {
            feed.expandMediaSet(0);
            setState(STATE_GRID_VIEW);
        }
        mNumSlots = feed.getNumSlots();
        if (mNumSlots > 0) {
            // Hides the loading indicator once any slot exists; this method never sets it back to
            // false.
            mHud.mLoadingLayer.setLoaded(true);
        }
        if (mState == STATE_FULL_SCREEN) {
            // Items added at the front move the shown photo; follow it.
            if (getItemForSlot(mCurrentSelectedSlot) != mCurrentItem) {
                // Searches by identity; if the item is gone, the slot stays as it was and is
                // clamped below.
                for (int i = 0; i < mNumSlots; i++) {
                    if (getItemForSlot(i) == mCurrentItem) {
                        mCurrentSelectedSlot = i;
                        break;
                    }
                }
            }
            if (mNumSlots == 0) {
                // With nothing left to show, fullscreen falls back to the grid or to the sets.
                setState(feed.hasExpandedMediaSet() ? STATE_GRID_VIEW : STATE_MEDIA_SETS);
            }
            mFullscreenChanged = true;
        }
        // Clamps into 0 to mNumSlots-1. With 0 slots, min gives -1 and max then gives 0.
        mCurrentSelectedSlot = Math.max(0, Math.min(mCurrentSelectedSlot, mNumSlots - 1));
        mCurrentItem = getItemForSlot(mCurrentSelectedSlot);
        // A zero scroll clamps mScrollX to the new content width and refreshes the feed's visible
        // range.
        scrollBy(0);
    }

    private void updateVisibleRange() {
        final MediaFeed feed = mFeed;
        if (feed == null) {
            return;
        }
        final int numRows = mLayout.mNumRows;
        final float columnWidth = mSlotWidth + mLayout.mSpacingX;
        final int firstColumn = (int) (mScrollX / columnWidth);
        final int numColumns = (int) (mWidth / columnWidth) + 2;
        // Loads about one screen of columns on each side of the visible ones. Example: 2 rows,
        // 100-pixel columns, scroll 1000 and width 480 give first column 10 and numColumns 6, so
        // slots 8 to 44.
        feed.setVisibleRange(Math.max(0, (firstColumn - numColumns) * numRows), (firstColumn + 2 * numColumns) * numRows);
    }

    // Slots

    public int getState() {
        return mState;
    }

    private void setState(int state) {
        // A call with the current state does nothing, so zoom and HUD are not reset.
        if (mState == state) {
            return;
        }
        Log.d(TAG, "State " + mState + " -> " + state);
        mState = state;
        // Every state change resets zoom to 1.
        mZoomValue = 1.0f;
        mHud.closeSelectionMenu();
        if (state == STATE_FULL_SCREEN) {
            mFullscreenChanged = true;
            // Fullscreen lets the HUD fade out; leaving fullscreen ends any slideshow, shows the
            // HUD fully and puts the title back.
            mHud.autoHide(true);
        } else {
            stopSlideshow();
            mHud.autoHide(false);
            mHud.setAlpha(1.0f);
            mHud.getPathBar().changeLabel(mViewTitle);
        }
        mHud.onGridStateChanged();
        mView.requestRender();
    }

    public int getCurrentSelectedSlot() {
        return mCurrentSelectedSlot;
    }

    public int getNumSlots() {
        return mNumSlots;
    }

    private MediaItem getItemForSlot(int slot) {
        final MediaFeed feed = mFeed;
        final MediaSet set = feed == null ? null : feed.getSetForSlot(slot);
        // Outside an expanded set, the slot's MediaSet is itself the item. Inside one, the slot's
        // item is the first item of the set the feed returns for that slot.
        if (set == null || !feed.hasExpandedMediaSet()) {
            return set;
        }
        return set.getItems().get(0);
    }

    public DisplayItem getDisplayItemForSlotId(int slot) {
        final MediaItem item = getItemForSlot(slot);
        return item == null ? null : new DisplayItem(item, slot);
    }

    /**
     * The top-left corner of a slot on the screen; the grid starts below the HUD's top buttons.
     */
    public void getSlotPosition(int slot, PointF outPosition) {
        mLayout.getPositionForSlotIndex(slot, mSlotWidth, mSlotHeight, outPosition);
        // The top offset is 94 scaled by pixel density; scrolling shifts every slot to the left.
        outPosition.offset(-mScrollX, 94.0f * PixelDensity.PIXEL_DENSITY);
    }

    /**
     * The slot under a point of the grid, or -1.
     */
    public int getSlotIndexAt(float x, float y) {
        final PointF origin = mTempPosition;
        getSlotPosition(0, origin);
        // Example: origin x 0, slot width 100 and spacing 10 put x 215 in column 1. floor keeps
        // points left of or above the origin negative, so they fail the check below instead of
        // truncating to 0.
        final int column = (int) Math.floor((x - origin.x) / (mSlotWidth + mLayout.mSpacingX));
        final int row = (int) Math.floor((y - origin.y) / (mSlotHeight + mLayout.mSpacingY));
        if (column < 0 || row < 0 || row >= mLayout.mNumRows) {
            return -1;
        }
        // Slots fill each column from top to bottom; with 2 rows, column 1 row 0 is slot 2.
        final int slot = column * mLayout.mNumRows + row;
        getSlotPosition(slot, origin);
        // The position check rejects points that fall in the spacing between slots or past the
        // last slot.
        if (slot >= mNumSlots || x >= origin.x + mSlotWidth || y >= origin.y + mSlotHeight) {
            return -1;
        }
        return slot;
    }

    void scrollBy(float dx) {
        // When the content is narrower than the screen, maxScroll is 0 and the grid cannot scroll.
        final float maxScroll = Math.max(0f, mLayout.getContentWidth(mNumSlots, mSlotWidth) - mWidth);
        mScrollX = Math.max(0f, Math.min(mScrollX + dx, maxScroll));
        updateVisibleRange();
    }

    // Input

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch or key stops a running slideshow.
        stopSlideshow();
        return mInputProcessor.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        stopSlideshow();
        return mInputProcessor.onKeyDown(keyCode, event);
    }

    void onTap(float x, float y) {
        if (mState == STATE_FULL_SCREEN) {
            // A tap shows a faded HUD, swaps the label on the path bar, or else hides the HUD.
            if (mHud.getAlpha() != 1.0f) {
                mHud.setAlpha(1.0f);
            } else if (!mHud.getPathBar().isHidden() && mHud.getPathBar().containsPoint(x, y)) {
                mHud.swapFullscreenLabel();
            } else {
                mHud.setAlpha(0.0f);
            }
            return;
        }
        final int slot = getSlotIndexAt(x, y);
        if (slot == -1) {
            return;
        }
        // In selection mode a tap toggles selection in both the sets view and the grid.
        if (mHud.getMode() == HudLayer.MODE_SELECT) {
            toggleSlotSelection(slot);
        } else if (mState == STATE_MEDIA_SETS) {
            mFeed.expandMediaSet(slot);
            setState(STATE_GRID_VIEW);
            // A newly opened set starts at its left edge; layout then counts its slots.
            mScrollX = 0f;
            layout();
        } else {
            openFullscreen(slot);
        }
    }

    void onLongPress(float x, float y) {
        final int slot = getSlotIndexAt(x, y);
        // A long press on a slot, outside fullscreen and selection mode, makes that slot current
        // and starts selection with it.
        if (mState != STATE_FULL_SCREEN && slot != -1 && mHud.getMode() != HudLayer.MODE_SELECT) {
            mCurrentSelectedSlot = slot;
            mCurrentItem = getItemForSlot(slot);
            enterSelectionMode();
        }
    }

    private void openFullscreen(int slot) {
        mCurrentSelectedSlot = slot;
        mCurrentItem = getItemForSlot(slot);
        setState(STATE_FULL_SCREEN);
    }

    /**
     * Moves the fullscreen view by delta slots; false at either end.
     */
    boolean moveFullscreenSelection(int delta) {
        final int slot = mCurrentSelectedSlot + delta;
        if (slot < 0 || slot >= mNumSlots) {
            return false;
        }
        mCurrentSelectedSlot = slot;
        mCurrentItem = getItemForSlot(slot);
        // Each new photo starts unzoomed.
        mZoomValue = 1.0f;
        mFullscreenChanged = true;
        // Keep the grid behind scrolled to the photo, so that the feed loads around it.
        getSlotPosition(slot, mTempPosition);
        // Centres the slot. Example: width 480, slot width 100 and slot x 500 give scrollBy(310).
        scrollBy(mTempPosition.x - (mWidth - mSlotWidth) / 2);
        if (mHud.getMode() == HudLayer.MODE_SELECT) {
            // In selection mode the selection follows the photo being shown.
            mSelection.clear();
            selectSlot(slot);
        }
        mView.requestRender();
        return true;
    }

    /**
     * BACK: fullscreen goes to the grid, selection mode ends, an expanded set closes. False when
     * there is nothing to go back from.
     */
    boolean goBack() {
        if (mState == STATE_FULL_SCREEN) {
            if (mHud.getMode() == HudLayer.MODE_SELECT) {
                deselectAll();
            }
            setState(mFeed.hasExpandedMediaSet() ? STATE_GRID_VIEW : STATE_MEDIA_SETS);
            return true;
        }
        if (mHud.getMode() == HudLayer.MODE_SELECT) {
            deselectAll();
            return true;
        }
        // The sets view is reached only when the gallery was not opened by a view intent and the
        // feed has more than one set; otherwise BACK is left to the caller.
        if (mState == STATE_GRID_VIEW && !mViewIntent && mFeed.getMediaSets().size() > 1) {
            mFeed.expandMediaSet(-1);
            setState(STATE_MEDIA_SETS);
            mScrollX = 0f;
            layout();
            return true;
        }
        return false;
    }

    // Selection

    public void enterSelectionMode() {
        mHud.enterSelectionMode();
        // The HUD may stay out of selection mode, in which case nothing is selected.
        if (mHud.getMode() != HudLayer.MODE_SELECT) {
            return;
        }
        if (mState == STATE_FULL_SCREEN) {
            // In fullscreen the selection is the photo shown.
            mSelection.clear();
        }
        selectSlot(mCurrentSelectedSlot);
    }

    private void selectSlot(int slot) {
        final MediaItem item = getItemForSlot(slot);
        if (item == null) {
            return;
        }
        if (!mFeed.hasExpandedMediaSet()) {
            // With no set expanded, the slot's item is a set, and it is selected whole as a null
            // entry.
            mSelection.put((MediaSet) item, null);
        } else if (!isSelected(item)) {
            ArrayList<MediaItem> items = mSelection.get(item.mParentMediaSet);
            if (items == null) {
                items = new ArrayList<MediaItem>();
                mSelection.put(item.mParentMediaSet, items);
            }
            items.add(item);
        }
        selectionChanged();
    }

    private boolean isSelected(MediaItem item) {
        if (!mSelection.containsKey(item.mParentMediaSet)) {
            return false;
        }
        final ArrayList<MediaItem> items = mSelection.get(item.mParentMediaSet);
        // A null list means the whole set is selected.
        return items == null || items.contains(item);
    }

    private void toggleSlotSelection(int slot) {
        final MediaItem item = getItemForSlot(slot);
        if (item == null) {
            return;
        }
        if (!mFeed.hasExpandedMediaSet()) {
            if (mSelection.containsKey(item)) {
                mSelection.remove(item);
            } else {
                mSelection.put((MediaSet) item, null);
            }
        } else if (isSelected(item)) {
            final MediaSet set = item.mParentMediaSet;
            ArrayList<MediaItem> items = mSelection.get(set);
            // To deselect one item of a wholly selected set, the null entry is first replaced by a
            // copy of all the set's items, and then the one item is removed.
            if (items == null) {
                items = new ArrayList<MediaItem>(set.getItems());
                mSelection.put(set, items);
            }
            items.remove(item);
            // Empty lists are dropped, so every set in the map has something selected.
            if (items.isEmpty()) {
                mSelection.remove(set);
            }
        } else {
            selectSlot(slot);
            return;
        }
        selectionChanged();
    }

    private void selectionChanged() {
        int count = 0;
        for (Map.Entry<MediaSet, ArrayList<MediaItem>> entry : mSelection.entrySet()) {
            // Example: one whole set of 12 plus a list of 3 from another set gives 15.
            count += entry.getValue() == null ? entry.getKey().getNumItems() : entry.getValue().size();
        }
        mHud.updateNumItemsSelected(count);
        mHud.computeBottomMenu();
        mView.requestRender();
    }

    public void selectAll() {
        final MediaSet expanded = mFeed.getExpandedMediaSet();
        mSelection.clear();
        if (expanded != null) {
            mSelection.put(expanded, null);
        } else {
            // Iterates over a copy of the feed's list of sets.
            for (MediaSet set : new ArrayList<MediaSet>(mFeed.getMediaSets())) {
                mSelection.put(set, null);
            }
        }
        selectionChanged();
    }

    public void deselectAll() {
        mHud.cancelSelection();
        mSelection.clear();
        mHud.updateNumItemsSelected(0);
    }

    public void deselectOrCancelSelectMode() {
        // The first press clears the selection; a second press with nothing selected leaves
        // selection mode.
        if (mSelection.isEmpty()) {
            mHud.cancelSelection();
        } else {
            mSelection.clear();
            mHud.updateNumItemsSelected(0);
        }
    }

    public ArrayList<MediaBucket> getSelectedBuckets() {
        final ArrayList<MediaBucket> buckets = new ArrayList<MediaBucket>();
        for (Map.Entry<MediaSet, ArrayList<MediaItem>> entry : mSelection.entrySet()) {
            final MediaBucket bucket = new MediaBucket();
            bucket.mediaSet = entry.getKey();
            // Item lists are copied so the buckets do not change with mSelection; a null list
            // still means the whole set.
            bucket.mediaItems = entry.getValue() == null ? null : new ArrayList<MediaItem>(entry.getValue());
            buckets.add(bucket);
        }
        return buckets;
    }

    public boolean getPickIntent() {
        // The gallery is never opened to pick a photo.
        return false;
    }

    /**
     * A stream's photos are not deleted from the gallery's selection.
     */
    public boolean noDeleteMode() {
        return mViewIntent;
    }

    public void rotateSelectedItems(float degrees) {
        final ArrayList<MediaBucket> buckets = getSelectedBuckets();
        for (MediaBucket bucket : buckets) {
            final ArrayList<MediaItem> items = bucket.mediaItems != null ? bucket.mediaItems : bucket.mediaSet.getItems();
            for (MediaItem item : items) {
                // Degrees are truncated to an int, and the result is kept in 0 to 359. Example:
                // rotation 90 with -180 gives (-90 % 360 + 360) % 360 = 270.
                item.mRotation = ((item.mRotation + (int) degrees) % 360 + 360) % 360;
            }
        }
        // The items are rotated in memory before the data source is called, and its result is not
        // checked.
        mDataSource.performOperation(OPERATION_ROTATE, buckets, Float.valueOf(degrees));
        mView.requestRender();
    }

    public void deleteSelection() {
        final ArrayList<MediaBucket> buckets = getSelectedBuckets();
        // Items leave the feed only when the data source reports success; the selection is cleared
        // either way.
        if (mDataSource.performOperation(OPERATION_DELETE, buckets, null)) {
            for (MediaBucket bucket : buckets) {
                if (bucket.mediaItems == null) {
                    mFeed.removeMediaSet(bucket.mediaSet);
                } else {
                    for (MediaItem item : bucket.mediaItems) {
                        bucket.mediaSet.removeItem(item);
                    }
                }
            }
            mFeed.updateListener(true);
        }
        deselectAll();
    }

    // Zoom and slideshow

    public void zoomInToSelectedItem() {
        // Outside fullscreen, zooming in opens the current slot in fullscreen instead.
        if (mState != STATE_FULL_SCREEN) {
            if (getItemForSlot(mCurrentSelectedSlot) != null) {
                openFullscreen(mCurrentSelectedSlot);
            }
        } else {
            mZoomValue = Math.min(mZoomValue * 1.5f, MAX_ZOOM);
        }
    }

    public void zoomOutFromSelectedItem() {
        if (mState != STATE_FULL_SCREEN) {
            return;
        }
        // Example: zoom 6 steps down to 4. At zoom 1, zooming out leaves fullscreen through
        // goBack.
        if (mZoomValue > 1.0f) {
            mZoomValue = Math.max(mZoomValue / 1.5f, 1.0f);
        } else {
            goBack();
        }
    }

    public float getZoomValue() {
        return mZoomValue;
    }

    public void startSlideshow() {
        // A slideshow needs an item in the current slot.
        if (getItemForSlot(mCurrentSelectedSlot) == null) {
            return;
        }
        if (mState != STATE_FULL_SCREEN) {
            openFullscreen(mCurrentSelectedSlot);
        }
        mSlideshowMode = true;
        mHud.hideZoomButtons(true);
        // The first step comes one interval after the start.
        mHandler.postDelayed(mSlideshowStep, SLIDESHOW_INTERVAL_MS);
    }

    private void stopSlideshow() {
        if (mSlideshowMode) {
            mSlideshowMode = false;
            // Removing the pending step ensures no further move happens.
            mHandler.removeCallbacks(mSlideshowStep);
            mHud.onGridStateChanged();
        }
    }

    // Lifecycle

    public void setViewIntent(boolean viewIntent, String title) {
        mViewIntent = viewIntent;
        mViewTitle = title;
        // In fullscreen the path bar keeps the item's label; setState applies the title when
        // fullscreen is left.
        if (mState != STATE_FULL_SCREEN) {
            mHud.getPathBar().changeLabel(title);
        }
    }

    /**
     * Lays the grid out again and keeps rendering for the given number of frames.
     */
    public void markDirty(int numFrames) {
        // Keeps the larger of the pending and requested counts, so a shorter request never cuts a
        // longer one short.
        mFramesDirty = Math.max(mFramesDirty, numFrames);
        layout();
        mView.requestRender();
    }

    public void stop() {
        stopSlideshow();
        mHud.closeSelectionMenu();
    }

    public void shutdown() {
        // Pending runnables are removed so that none of them runs after shutdown.
        mHandler.removeCallbacks(mFeedChanged);
        mHandler.removeCallbacks(mSlideshowStep);
        if (mFeed != null) {
            mFeed.shutdown();
        }
    }

    // Frames

    @Override
    protected void onSizeChanged() {
        mHud.setSize(mWidth, mHeight);
        layout();
    }

    @Override
    public void generate(RenderView view, RenderView.Lists lists) {
        // The layer joins the opaque, blended and hit-test lists before the HUD adds its own
        // entries.
        lists.opaqueList.add(this);
        lists.blendedList.add(this);
        lists.hitTestList.add(this);
        mHud.generate(view, lists);
        // Updated after the HUD, whose update builds the menus fullscreenSelectionChanged uses.
        lists.updateList.add(this);
    }

    @Override
    public boolean update(RenderView view, float frameInterval) {
        if (mFullscreenChanged && mState == STATE_FULL_SCREEN) {
            mFullscreenChanged = false;
            final MediaItem item = getItemForSlot(mCurrentSelectedSlot);
            final MediaSet set = mFeed.getExpandedMediaSet();
            // The HUD is given the larger of the loaded slots and the set's expected item count,
            // so the total does not grow while items load; with 20 loaded of 50 expected it shows
            // n of 50.
            final int total = set == null ? mNumSlots : Math.max(mNumSlots, set.mNumExpectedItems);
            // The position passed is 1-based.
            mHud.fullscreenSelectionChanged(item, mCurrentSelectedSlot + 1, total);
        }
        if (mFramesDirty > 0) {
            mFramesDirty--;
            // Returning true asks for another frame, and each such frame uses up one dirty frame.
            return true;
        }
        return false;
    }
}
