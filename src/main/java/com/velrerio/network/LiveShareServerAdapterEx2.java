/*
 * Keeps the app's list of local photo-upload records, mImages, and persists the whole list as one
 * blob in a disk cache so it survives restarts. uploadImage adds a record, writes the cache and
 * notifies the adapter, then uploads on the worker thread and rewrites the cache with the
 * resulting state. createEvent creates or reuses an event, shares it, then polls the state of
 * those same records until each selected photo has finished, tagging successful uploads with the
 * event. Changes to mImages are made under a lock on the list itself, and enable must be called to
 * supply the adapter that is refreshed after each change.
 */
package com.velrerio.network;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.activity.shared.LiveShareImageLocal;
import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.AsyncImageDecoder;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.data.DiskCache;
import com.velrerio.data.LocationHandler;
import com.velrerio.utils.StrUtils;
import com.velrerio.utils.Util;
import com.velrerio.utils.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class LiveShareServerAdapterEx2 extends Observable {
  public static final HttpParams HTTP_PARAMS;
  public static final SchemeRegistry SCHEME_REGISTRY;
  private static final String TAG = "LiveShareServerAdapterEx2";
  private static final String CAMERA_STRING = "Camera";
  private static final String[] THUMBNAIL_PROJECTION = { ImageColumns._ID, ImageColumns.DATE_TAKEN, ImageColumns.DATE_MODIFIED,
      ImageColumns.DATA, ImageColumns.ORIENTATION };
  private static final String DEFAULT_IMAGE_SORT_ORDER = ImageColumns.DATE_TAKEN + " DESC";
  /**
   * Built from the external storage root, so it depends on the device's storage path at class-load
   * time.
   */
  private static final String CAMERA_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/" + CAMERA_STRING;
  /**
   * Equals the hashCode of the lowercased camera path.
   */
  private static final int CAMERA_BUCKET_ID = getBucketId(CAMERA_BUCKET_NAME);

  /**
   * All records are stored together as a single entry under key -1.
   */
  private static final DiskCache sImageCache = new DiskCache("party-service-cachev6");
  private final ArrayList<LiveShareImageLocal> mImages = new ArrayList<LiveShareImageLocal>();
  private final Context mContext;
  private BaseAdapter mAdapter;

  /**
   * Used both for establishing a connection and for waiting on data.
   */
  public static final int CONNECTION_TIMEOUT_MS = 30000;
  static {
    HttpParams httpParameters = new BasicHttpParams();
    // Set the timeout in milliseconds until a connection is established.
    HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
    HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
    // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the
    // timeout for waiting for data.
    HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
    // We'd like to have redirects handled by the http client.
    HttpClientParams.setRedirecting(httpParameters, true);
    HTTP_PARAMS = httpParameters;
  }

  static {
    SCHEME_REGISTRY = new SchemeRegistry();
    // Only plain http on port 80 is registered here.
    SCHEME_REGISTRY.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
  }

  private static int getBucketId(String path) {
    return path.toLowerCase().hashCode();
  }

  /**
   * Loads the persisted records before anything else can touch the list.
   */
  public LiveShareServerAdapterEx2(Context context) {
    mContext = context;
    // Read cached image data.
    synchronized (mImages) {
      readAllImagesFromCache();
    }
  }

  private void removeNotifications() {
    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  /**
   * The adapter is kept for later refreshes; passing false also cancels every notification the app
   * has posted.
   */
  public void enable(BaseAdapter adapter, boolean enable) {
    Log.i(TAG, "Enable = " + enable);
    mAdapter = adapter;
    if (enable == false) {
      removeNotifications();
    }
  }

  /**
   * Blocks the calling thread until every selected item is finished, and returns the event id, or
   * 0 if event creation, user reservation or media tagging fails. uploadEl is emptied as a side
   * effect.
   */
  public long createEvent(Context context, String eventName, ArrayList<FriendInfo> friends, ArrayList<UploadItem> uploadEl,
      boolean reUsePartySelected, long prevPartyId, boolean bPrivate) {
    Schema.CreateEventRsp rsp = null;
    if (!reUsePartySelected) {
      LocationHandler lh = LocationHandler.get(mContext);
      Location l = lh.getCurrentLocation();
      // Fallback coordinates used when no current location is available; with a null location both
      // defaults apply.
      double latitude = 37.72;
      if (l != null) {
        latitude = l.getLatitude();
      }
      double longitude = -122.42;
      if (l != null) {
        longitude = l.getLongitude();
      }
      rsp = LiveShareServerAdapter.createEvent(context, eventName, latitude, longitude, bPrivate);
      if (rsp == null) {
        return 0;
      }
    }
    // When reusing an event, rsp stays null and prevPartyId is used instead.
    long eventid = reUsePartySelected ? prevPartyId : rsp.eventid;

    boolean sharing = false;
    if (friends != null && friends.size() > 0) {
      sharing = true;
    }
    boolean invitefriends = false;
    if (sharing) {
      for (FriendInfo info : friends) {
        // A single friend with a contact method other than CONTACTMETHOD_USER_PREFERENCE sends the
        // whole list through reservation. The event is then shared with the reserved users rather
        // than the list.
        if (info.getContactMethod() != FriendInfo.CONTACTMETHOD_USER_PREFERENCE) { // Someone who's invited/reserved
          invitefriends = true;
          break;
        }
      }
    }
    // Create invites if non-friends added.
    if (invitefriends) {
      // A null response means reservation failed; the event already exists but 0 is returned.
      Schema.ReservedUsersRsp rusersrsp = LiveShareServerAdapter.reserveUsers(context, friends);
      if (rusersrsp == null) {
        return 0;
      }
      if (rusersrsp != null && rusersrsp.reservedusers != null && rusersrsp.reservedusers.length > 0) {
        LiveShareServerAdapter.shareEvent(context, eventid, rusersrsp);
      }
    } else if (sharing) {
      LiveShareServerAdapter.shareEvent(context, eventid, friends);
    }
    // Polls every 200 ms. A selected item stays in the list until its matching image reaches
    // STATE_SUCCESS or STATE_FAIL, so the loop runs until each one does.
    while (uploadEl != null && !uploadEl.isEmpty()) {
      try {
        Thread.sleep(200);
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
      // Unselected items are dropped at once; for selected ones only the record matching the path
      // is checked.
      for (int i = 0; i < uploadEl.size(); i++) {
        UploadItem photoitem = uploadEl.get(i);
        if (photoitem.isSelected()) {
          String currentImagePath = photoitem.getPath();

          // Scans from the end because uploadImage appends, so the first match is the newest
          // record for that path.
          for (int scanIndex = (mImages.size() - 1); scanIndex >= 0; scanIndex--) {
            LiveShareImageLocal image = mImages.get(scanIndex);
            if (currentImagePath.equals(image.filepath)) {

              // STATE_SUCCESS is set only after an upload returned an id other than 0 or -1.
              if (image.state == LiveShareImageLocal.STATE_SUCCESS) {
                // Any nonzero result returns 0 right away, leaving the remaining items in
                // uploadEl.
                long rc = LiveShareServerAdapter.setMediaTag(context, image.uploadid, eventid);
                if (rc != 0) {
                  return 0;// Photo set tag failed..bail out.
                }
                uploadEl.remove(i);
                i--;
                break;
              } else if (image.state == LiveShareImageLocal.STATE_FAIL) {
                uploadEl.remove(i);
                i--;
                // Still busy with other photos. Just remove from the selected
                // list of Items , for now.
              }
              // Only the newest record for the path is considered, even if its state is neither
              // STATE_SUCCESS nor STATE_FAIL.
              break;
            }
          }
        } else {
          uploadEl.remove(i);
          i--;// After removing the index still increments.
        }
      }
    }
    return eventid;
  }

  /**
   * Tags the upload with the event by default.
   */
  public void uploadImage(Context context, final Schema.Event partyEvent, UploadItem uploadItem, final String title) {
    uploadImage(context, partyEvent, uploadItem, title, true);
  }

  /**
   * The record is added, cached and shown before the upload starts, so the list shows it at once;
   * the upload itself runs later on the worker thread.
   */
  public void uploadImage(final Context context, final Schema.Event event, UploadItem uploadItem, final String title,
      final boolean tagPhoto) {
    if (uploadItem != null) {
      final LiveShareImageLocal image = new LiveShareImageLocal();
      image.id = uploadItem.getId();
      image.time = System.currentTimeMillis();
      image.filepath = uploadItem.getPath();
      image.orientation = uploadItem.getOrientation();
      image.title = title;
      // Without tagging or an event, tag stays unset and the upload is sent with event id 0.
      if (tagPhoto && event != null) {
        image.eventimgurl = event.imageurl;
        image.eventtitle = event.name;
        image.tag = String.valueOf(event.eventid);
      }
      // Add item to images list
      synchronized (mImages) {
        mImages.add(image);
        // Write data to cache.
        writeAllImagesToCache();
      }
      ViewUtils.safeNotifyDataSetChanged(mAdapter);

      // Start uploading
      Core.getWorkerThreadHandler().post(new Runnable() {
        public void run() {
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
          uploadImage(context, image, mAdapter);
          synchronized (mImages) {
            writeAllImagesToCache();
          }
          ViewUtils.safeNotifyDataSetChanged(mAdapter);
        }
      });
    }
  }

  /**
   * Reads the format written by writeAllImagesToCache: an int count, then each record's fields in
   * exactly that order. Both methods must change together or every later field is misread.
   */
  private void readAllImagesFromCache() {
    final ArrayList<LiveShareImageLocal> images = mImages;
    synchronized (mImages) {
      try {
        byte[] data = sImageCache.get(-1, 0);
        if (data != null && data.length > 0) {
          ByteArrayInputStream bis = new ByteArrayInputStream(data);
          DataInputStream dis = new DataInputStream(bis);
          int numImages = dis.readInt();
          images.ensureCapacity(numImages);
          for (int i = 0; i < numImages; i++) {
            LiveShareImageLocal image = new LiveShareImageLocal();
            image.id = dis.readLong();
            image.time = dis.readLong();
            image.orientation = dis.readInt();
            image.state = dis.readInt();
            // Nothing from a previous run can still be uploading, so such records are shown as
            // failed instead of staying busy forever.
            if (image.state == LiveShareImageLocal.STATE_UPLOADING) {
              image.state = LiveShareImageLocal.STATE_FAIL;
            }
            image.filepath = StrUtils.readUTF(dis);
            image.uploadid = StrUtils.readUTF(dis);
            image.tag = StrUtils.readUTF(dis);
            image.title = StrUtils.readUTF(dis);
            image.deleted = dis.readBoolean();
            image.eventtitle = StrUtils.readUTF(dis);
            image.eventimgurl = StrUtils.readUTF(dis);
            images.add(image);
          }
        }
      } catch (Exception ex) {
        // Any read error wipes the cache; records read before the error stay in the list and are
        // written back on the next save.
        sImageCache.deleteAll();
        sImageCache.flush();
      }
    }
  }

  /**
   * Rewrites the whole list each time, so the cost grows with the number of records.
   */
  public void writeAllImagesToCache() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    synchronized (mImages) {
      ArrayList<LiveShareImageLocal> images = mImages;
      int numImages = images.size();
      try {
        dos.writeInt(numImages);
        for (int i = 0; i < numImages; i++) {
          LiveShareImageLocal image = images.get(i);
          dos.writeLong(image.id);
          dos.writeLong(image.time);
          dos.writeInt(image.orientation);
          dos.writeInt(image.state);
          StrUtils.writeUTF(dos, image.filepath);
          StrUtils.writeUTF(dos, image.uploadid);
          StrUtils.writeUTF(dos, image.tag);
          StrUtils.writeUTF(dos, image.title);
          dos.writeBoolean(image.deleted);
          StrUtils.writeUTF(dos, image.eventtitle);
          StrUtils.writeUTF(dos, image.eventimgurl);
        }
        dos.flush();
        bos.flush();
        // Replaces the single entry at key -1 with the new snapshot.
        sImageCache.put(-1, bos.toByteArray(), 0);
        sImageCache.flush();

      } catch (Exception ex) {
        // IOException at serialization.
        // Other exception at flush.
        // Leave cache as is.
      }
    }
  }

  /**
   * Runs on the calling thread and saves the record's final state even when the upload fails.
   */
  public void uploadImage(final Context context, final LiveShareImageLocal image, final BaseAdapter adapter) {
    Log.i(TAG, "Uploading photo: " + image.id);
    uploadImageEC2(context, image, adapter);
    synchronized (mImages) {
      writeAllImagesToCache();
    }
  }

  private void uploadImageEC2(Context context, final LiveShareImageLocal image, final BaseAdapter adapter) {
    try {
      // If the login check leaves no valid session, nothing is uploaded and the state check at the
      // end decides the outcome.
      Schema.AuthUser authuser = SessionManager.loginRequired(context, R.string.loginrequired_upload);
      if (SessionManager.isSessionValid()) {
        // Passes 1024 as the size argument, then rotates to the file's orientation and re-encodes
        // as JPEG at quality 65, so the upload is never the original file.
        Bitmap bitmap = PhotoUtils.getBitmapFromPath(image.filepath, 1024);
        if (bitmap != null) {
          bitmap = Util.rotate(bitmap, PhotoUtils.getBitmapOrientation(image.filepath));
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, 65, stream);
          byte[] jpegData = stream.toByteArray();
          Log.i(TAG, "Uploading bitmap of width " + bitmap.getWidth() + " height " + bitmap.getHeight() + " size " + jpegData.length);
          long eventid = 0;
          try {
            // A missing or non-numeric tag falls back to event id 0.
            eventid = (image.tag != null && image.tag.length() > 0) ? Long.parseLong(image.tag) : 0;
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
          long mediaid = LiveShareServerAdapter.uploadMedia(context, authuser, jpegData, "image/jpg", image.title, eventid);
          // Both 0 and -1 count as failure; uploadid is stored even then, for example "-1".
          image.state = (mediaid != -1 && mediaid != 0) ? LiveShareImageLocal.STATE_SUCCESS : LiveShareImageLocal.STATE_FAIL;
          image.uploadid = new Long(mediaid).toString();
          ViewUtils.safeNotifyDataSetChanged(mAdapter);

          bitmap.recycle();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } catch (OutOfMemoryError exc) {
      // Out-of-memory errors while decoding or compressing are handled here rather than crashing
      // the worker thread.
      AsyncImageDecoder.onLowMemory();
    }
    if (image.state == LiveShareImageLocal.STATE_UPLOADING) {
      // No decoded photo, no session or a throw: the upload failed.
      image.state = LiveShareImageLocal.STATE_FAIL;
    }
  }

  /**
   * The flag changes locally and in the UI at once, while the server call runs on a new thread.
   * Only on success is a deleted record removed and the cache rewritten; on failure the local flag
   * stays changed but is not saved.
   */
  public void delete(final Context context, final LiveShareImageLocal image, final boolean deleted) {
    synchronized (mImages) {
      image.deleted = deleted;
    }
    ViewUtils.safeNotifyDataSetChanged(mAdapter);
    Core.getMainThreadHandler().post(new Runnable() {
      public void run() {
        Toast.makeText(context, deleted ? R.string.partyservice_imagedeleted : R.string.partyservice_imagerestored,
            Toast.LENGTH_SHORT).show();
      }
    });

    Thread t = new Thread(new Runnable() {
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
          boolean success = LiveShareServerAdapter.setMediaDeleted(context,
              SessionManager.loginRequired(context, R.string.loginrequired_delete), Long.parseLong(image.uploadid), deleted);
          if (success) {
            synchronized (mImages) {
              if (deleted) {
                mImages.remove(image);
              }
              writeAllImagesToCache();
            }
          }
        } catch (Exception ex) {
        }
      }
    });
    t.start();
  }

  /**
   * Locks this adapter object rather than mImages, and returns the live list, not a copy.
   */
  public synchronized ArrayList<LiveShareImageLocal> getImages() {
    return mImages;
  }

}
