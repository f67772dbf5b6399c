/*
 * Shows each locally held LiveShare image as a list row by backing a media feed with one media set
 * per image. loadMediaSets adds a set for every image in the service's list that the feed lacks,
 * then registers a task in the "ImageList" poll group that clears and rebuilds all sets every 3000
 * ms; pause, resume and shutdown act on that same group. createView inflates a row and stores its
 * widgets in a ViewHolder as the view's tag, and populateView reads that tag, so a view must come
 * from createView before it is populated. Thumbnails are requested through an AsyncImageDecoder
 * built with this adapter as its decoder, so its keys come back to decodeImage.
 */
package com.velrerio.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrerio.activity.shared.LiveShareImageLocal;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.AsyncImageDecoder;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.PixelDensity;
import com.velrerio.core.shared.PollManager;
import com.velrerio.data.DiskCache;
import com.velrerio.media.DataSource;
import com.velrerio.media.MediaBucket;
import com.velrerio.media.MediaFeed;
import com.velrerio.media.MediaItem;
import com.velrerio.media.MediaSet;
import com.velrerio.network.LiveShareServerAdapterEx2;

import java.util.ArrayList;

public class ImageListAdapter implements AsyncImageDecoder.ImageDecoder, DataSourceAdapter.ViewBuilder, DataSource {
    /**
     * Used by decodeImage to reach the content resolver and by populateView to load the upload
     * status strings.
     */
    private final Context mContext;

    /**
     * Shared by all instances and decoded only by the first constructor that finds it unset; each
     * row gets it before its thumbnail is requested, so the row doesn't keep the previous image's
     * bitmap.
     */
    private static Bitmap PLACEHOLDER;

    /**
     * A strip eight times as wide as it is high, with a height of 64 density-scaled pixels; at
     * density 1.5 that is 96 px high and 768 px wide.
     */
    private static Bitmap BLANK;

    private final AsyncImageDecoder mAsync;

    /**
     * Pattern for DateFormat.format: abbreviated weekday, abbreviated month, two-digit day, then
     * 12-hour time with an am/pm marker.
     */
    private static final String MMDDYY_FORMAT = "E, MMM dd h:mmaa";

    /**
     * Only the DATA column is requested, so column 0 of the cursor is the thumbnail's file path.
     */
    private static final String[] THUMB_PROJECTION = new String[] {MediaStore.Images.ImageColumns.DATA };

    private static final String TAG = "ImageListAdapter";

    public ImageListAdapter(Context context) {
        mAsync = new AsyncImageDecoder(this);
        mContext = context;
        // The static bitmaps are built once; later constructors skip this block and reuse them.
        if (PLACEHOLDER == null) {
            PLACEHOLDER = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);
            BLANK = Bitmap.createBitmap((int) (64.0f * PixelDensity.PIXEL_DENSITY) * 8, (int) (64.0f * PixelDensity.PIXEL_DENSITY),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(BLANK);
            Paint paint = new Paint();
            paint.setDither(AsyncImageDecoder.sOptions.inDither);
            paint.setFilterBitmap(true);
            canvas.drawARGB(0, 255, 255, 255);
        }
    }

    /**
     * Sets are created with zero expected items, so nothing is loaded per set here.
     */
    public void loadItemsForSet(MediaFeed feed, MediaSet mediaSet, int startIndex, int endIndex) {
    }

    /**
     * Returns null when the query gives no cursor, when no thumbnail row exists for image.id, or
     * when anything throws; the cursor is closed on every path. The file is scaled to fit a 90 by
     * 90 density-scaled box (180 px at density 2) and gets rounded corners.
     */
    public static Bitmap thumbnailForImage(LiveShareImageLocal image, Context context) {
        // Get the thumbnail associated with this image.
        Bitmap thumbnail = null;
        Cursor c = null;
        try {
            c = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), image.id,
                    MediaStore.Images.Thumbnails.MINI_KIND, THUMB_PROJECTION);
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                String filepath = c.getString(0);
                thumbnail = AsyncImageDecoder.getRoundedCornerBitmap(AsyncImageDecoder.sImageCache.createFromUriWithMaxDimension(filepath,
                        (int) (90 * PixelDensity.PIXEL_DENSITY),
                        (int) (90 * PixelDensity.PIXEL_DENSITY), false));
                c.close();
                return thumbnail;
            }
            c.close();
        } catch (Exception e) {
            if (c != null) {
                c.close();
            }
            return null;
        }
        return null;
    }

    /**
     * Only LiveShareImageLocal keys produce a bitmap; any other key, such as the event image URL
     * that populateView passes, returns null from this method.
     */
    public Bitmap decodeImage(Object key) {
        if (key instanceof LiveShareImageLocal) {
            return thumbnailForImage((LiveShareImageLocal) key, this.mContext);
        }
        return null;
    }

    /**
     * The delete listener reads holder.image at click time, so it acts on whatever image
     * populateView last bound to this row, and does nothing if none has been bound.
     */
    public View createView(Context context, final BaseAdapter adapter, MediaItem item) {
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = factory.inflate(R.layout.rowimage, null);
        final ViewHolder holder = new ViewHolder();
        holder.thumb = (ImageView) convertView.findViewById(R.id.imagethumb);
        holder.title = (TextView) convertView.findViewById(R.id.imagename);
        holder.when = (TextView) convertView.findViewById(R.id.imagewhen);
        holder.where = (TextView) convertView.findViewById(R.id.imagewhere);
        holder.source = (TextView) convertView.findViewById(R.id.imagesource);
        holder.delete = (ImageView) convertView.findViewById(R.id.imagedelete);
        holder.deleteStatus = (TextView) convertView.findViewById(R.id.imagedeletestatus);
        holder.eventThumb = (ImageView) convertView.findViewById(R.id.eventthumbnail);
        holder.delete.setTag(false);
        holder.delete.setClickable(true);
        holder.delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LiveShareImageLocal image = holder.image;
                if (image != null) {
                    LiveShareServerAdapterEx2 svr2 = Core.getLiveshareService();
                    // Since this adapter will not be notified of any produced
                    // changes,
                    // force it to rebuild the list of MediaSets
                    svr2.enable(adapter, true);
                    // Check if the image is flagged as deleted. If so,
                    // undelete, otherwise delete.
                    svr2.delete(mContext, image, !image.deleted);
                }
            }
       });

        // ImageView alpha runs from 0 to 255, so 180 leaves the delete icon about 70 percent
        // opaque.
        holder.delete.setAlpha(180);
        convertView.setTag(holder);
        return convertView;
    }

    public void populateView(Context context, View view, MediaItem item) {
        // Populate the row using item.mProperties.get(<Class>) tagged items
        final String DELETE = context.getString(R.string.imageadapter_delete);
        final String UNDELETE = context.getString(R.string.imageadapter_restore);
        // The tag must be the ViewHolder set in createView, and the item must carry the
        // LiveShareImageLocal that loadMediaSets stored; a missing image throws at the first field
        // access below.
        ViewHolder holder = (ViewHolder) view.getTag();
        LiveShareImageLocal image = (LiveShareImageLocal) item.mProperties.get(LiveShareImageLocal.class);
        holder.image = image;
        holder.thumb.setImageBitmap(PLACEHOLDER);
        mAsync.decodeImage(holder.thumb, image);
        // Cleared first so a reused row never shows the previous image's title when this one has
        // none.
        holder.title.setText("");
        if (image.title != null) {
            holder.title.setText(image.title);
        }

        holder.title.setVisibility(View.VISIBLE);
        // A null or empty title hides the title view entirely instead of leaving an empty line.
        if (image.title == null || image.title.length() == 0) {
            holder.title.setVisibility(View.GONE);
        }
        CharSequence when = DateFormat.format(MMDDYY_FORMAT,
                image.time);
        // Stays empty for any state outside the four LiveShareImageLocal states.
        CharSequence eventimgStatus = "";
        // Upload state of the image
        switch (image.state) {
            case LiveShareImageLocal.STATE_NOT_UPLOADED:
                eventimgStatus = mContext.getString(R.string.imageadapter_approveupload);
                break;
            case LiveShareImageLocal.STATE_UPLOADING:
                eventimgStatus = mContext.getString(R.string.imageadapter_uploading);
                break;
            case LiveShareImageLocal.STATE_SUCCESS:
                eventimgStatus = mContext.getString(R.string.imageadapter_uploadsuccess);
                break;
            case LiveShareImageLocal.STATE_FAIL:
                eventimgStatus = mContext.getString(R.string.imageadapter_uploadfailed);
                break;
        }
        holder.when.setText(when);
        holder.where.setText(eventimgStatus);
        holder.source.setText(image.eventtitle);
        mAsync.decodeImage(holder.eventThumb, image.eventimgurl);
        // A deleted image shows the restore label, so the same button undeletes it; the delete
        // label is only written when it differs from what is already shown.
        if (image.deleted) {
            holder.delete.setImageResource(R.drawable.party_delete_start);
            holder.deleteStatus.setText(UNDELETE);
        } else {
            holder.delete.setImageResource(R.drawable.party_delete_complete);
            if (!holder.deleteStatus.getText().toString().equals(DELETE)) {
                holder.deleteStatus.setText(DELETE);
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // DataSource methods

    public void loadMediaSets(final MediaFeed feed, int startIndex, int endIndex) {
        // The list is locked while read, the same lock the polling task takes, so its size and
        // elements are read as one consistent snapshot.
        final ArrayList<LiveShareImageLocal> imagesList = Core.getLiveshareService().getImages();
        if (imagesList != null) {
            synchronized (imagesList) {
                // Starts at startIndex and runs to the end of the list; ids already in the feed
                // are skipped, so repeated calls add no duplicate sets.
                for (int i = startIndex; i < imagesList.size(); i++) {
                    LiveShareImageLocal image = imagesList.get(i);
                    if (image != null) {
                        if (feed.getMediaSet(image.id) == null) {
                            MediaSet addedSet = feed.addMediaSet(image.id, this);
                            addedSet.setNumExpectedItems(0);
                            feed.moveSetToFront(addedSet);
                            addedSet.mProperties.put(LiveShareImageLocal.class, image);
                        }
                    }
                }
            }
        }
        // Rebuilds the feed from scratch: all sets are removed and one is added per non-null
        // image, so images gone from the service's list also leave the feed. The listener is told
        // only if at least one image was added, so a list with no images clears the feed without a
        // notification.
        Runnable runnable = new Runnable() {
            public void run() {
                boolean updated = false;
                ArrayList<LiveShareImageLocal> imagesList = Core.getLiveshareService().getImages();
                if (imagesList == null) {
                    return;
                }
                synchronized (imagesList) {
                    feed.removeAllMediaSets();
                    for (int i = 0; i < imagesList.size(); i++) {
                        LiveShareImageLocal image = imagesList.get(i);
                        if (image != null) {
                            updated = true;
                            MediaSet addedSet = feed.addMediaSet(image.id, ImageListAdapter.this);
                            addedSet.setNumExpectedItems(0);
                            addedSet.mProperties.put(LiveShareImageLocal.class, image);
                            feed.moveSetToFront(addedSet);
                        }
                    }
                }
                if (updated) {
                    feed.updateListener(false);
                }
            }
        };
        // Runs the rebuild every 3000 ms under the "ImageList" group that pause, resume and
        // shutdown address.
        PollManager.addRunnable(runnable, 3000L, "ImageList");
    }

    public void refresh(MediaFeed feed, String[] paths) {
    }

    public void shutdown() {
        // Removes every task in the "ImageList" group, ending the periodic rebuilds.
        PollManager.removeRunnableByGroup("ImageList");
    }

    private final class ViewHolder {
        /**
         * Written by populateView and read by the delete button's click listener.
         */
        LiveShareImageLocal image;

        ImageView thumb;

        TextView title;

        TextView when;

        TextView where;

        TextView source;

        ImageView delete;

        TextView deleteStatus;

        ImageView eventThumb;
    }

    public boolean performOperation(int operation, ArrayList<MediaBucket> clusters, Object runData) {
        return false;
    }

    public String[] getDatabaseUris() {
        return null;
    }

    public DiskCache getThumbnailCache() {
        return null;
    }

    public void pause() {
        PollManager.pauseRunnableByGroup("ImageList");
    }

    public void resume() {
        PollManager.unpauseRunnableByGroup("ImageList");
    }

    /**
     * true pauses the polling group and false resumes it.
     */
    public void pauseDataSources(boolean pause) {
        if (pause) {
            pause();
        } else {
            resume();
        }
    }
}
