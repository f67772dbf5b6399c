/*
 * Starts an upload for each image chosen for a new stream and keeps a rotated thumbnail of it, so
 * the images can be shown as a grid of checkable photos. The constructor fixes the mode, which
 * decides in startEarlyImageUpload which URIs are used. That method builds a separate list, swaps
 * it in as mUploadList and asks for a refresh. getCount, getItem and getView read that list, and
 * each row's checkbox writes its state back into the matching UploadItem.
 */
package com.velrerio.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.media.LocalDataSource;
import com.velrerio.media.MediaItem;
import com.velrerio.network.UploadItem;
import com.velrerio.utils.Util;
import com.velrerio.utils.ViewUtils;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class UploadImageAdapter extends BaseAdapter {

    private LayoutInflater                mInflater;
    private ArrayList<UploadItem>         mUploadList       = new ArrayList<UploadItem>();
    private Activity                      mContext;
    /**
     * Set once by the constructor and read only by the switch in startEarlyImageUpload.
     */
    private int                           mIntentMode       = CreateStreamActivity.INTENTMODE_INVALID;

    public UploadImageAdapter(Activity c, int mode) {
        mContext = c;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIntentMode = mode;
    }

    /**
     * Share mode uploads every URI, new-photo mode uploads the camera result, and picked-existing
     * mode uploads only the first URI. Any other mode, a blank camera path or an empty list returns
     * early: the list is already cleared, but no refresh is sent.
     */
    public void startEarlyImageUpload(ArrayList<Uri> uris_in) {
        // Work on a copy so that adding the camera URI in new-photo mode never changes the caller's
        // list.
        ArrayList<Uri> uris = new ArrayList<Uri>(uris_in);
        ArrayList<UploadItem> uploadList = new ArrayList<UploadItem>();
        mUploadList.clear();
        switch (mIntentMode) { // update adapter..
            case CreateStreamActivity.INTENTMODE_SHARE: {
                for (Uri uri : uris) { // convert URI to upload item and start upload task
                    addToUploadList(uploadList, uri);
                }
                break;
            }
            case CreateStreamActivity.INTENTMODE_NEWPHOTO: {
                // Passes request code 4 with RESULT_OK and no Intent data to get the camera result
                // path; WelcomeActivity uses the same request code for ActionNewPhoto.
                String path = PhotoUtils.handleResult(mContext, 4, Activity.RESULT_OK, null);
                if (!StringUtils.isBlank(path)) {
                    Uri uri = Uri.parse(path);
                    uris.add(uri);
                    addToUploadList(uploadList, uri);
                } else {
                    return;
                }
                break;
            }
            case CreateStreamActivity.INTENTMODE_PICKEDEXISTING: {
                if (uris.size() != 0) {
                    addToUploadList(uploadList, uris.get(0));
                } else {
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        // Replaces the field with a copy of the fully built list rather than filling it in place,
        // so readers see either the cleared list or the complete new one.
        synchronized (mUploadList) {
            mUploadList = new ArrayList<UploadItem>(uploadList);
        }
        // Still reached when every URI failed to become a MediaItem, so the grid may refresh to
        // empty.
        ViewUtils.safeNotifyDataSetChanged(this);
    }

    /**
     * A URI that yields no MediaItem is skipped without an upload or a row. Otherwise the upload
     * is handed to the service with no listener, and the row pairs the thumbnail with the
     * MediaItem's file path, not the URI.
     */
    private void addToUploadList(ArrayList<UploadItem> uploadList, Uri uri) {
        MediaItem item = LocalDataSource.createMediaItemFromUri(mContext, uri, 0);
        if (item != null) {
            Core.getLiveshareService().uploadImage(mContext, null, item.toUploadItem(), null, false);
            Bitmap image = generateBitmapForLocalDisplay(mContext, uri);
            UploadItem photoitem = new UploadItem(image, item.mFilePath);
            uploadList.add(photoitem);
        }
    }

    private Bitmap generateBitmapForLocalDisplay(Activity context, Uri imageUri) {
        Bitmap bitmap;
        Bitmap bf = PhotoUtils.getBitmapFromUri(context.getContentResolver(), imageUri, 256);
        if (bf == null) {
            bitmap = null;
        } else {
            String path = PhotoUtils.getRealPathFromUri(context, imageUri);
            if (StringUtils.isBlank(path)) {
                path = imageUri.toString().replace("file://", "");
            }
            bitmap = Util.rotate(bf, PhotoUtils.getBitmapOrientation(path));
        }
        return bitmap;
    }


    /**
     * Returns the live list, not a copy, so selection flags set by the checkboxes are visible to
     * the caller.
     */
    public ArrayList<UploadItem> getUploadList() {
        return mUploadList;
    }

    public int getCount() {
        synchronized (mUploadList) {
            return mUploadList.size();
        }
    }

    /**
     * Returns the item's path string rather than the UploadItem itself.
     */
    public Object getItem(int position) {
        return mUploadList.get(position).getPath();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call; convertView is never reused.
        View view = mInflater.inflate(R.layout.uploadphoto, null);
        CheckBox selectedPhoto = (CheckBox) view.findViewById(R.id.selectedPhoto);
        // The checked state is restored before the listener is attached, so setting it doesn't
        // echo back into the item.
        selectedPhoto.setChecked(mUploadList.get(position).isSelected());
        selectedPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is captured per row, so each checkbox updates only its own item.
                mUploadList.get(position).setSelected(isChecked);
            }
        });

        ImageView uploadPhoto = (ImageView) view.findViewById(R.id.uploadPhoto);
        uploadPhoto.setImageBitmap(mUploadList.get(position).getBitmap());
        return view;
    }
}
