/*
 * Holds one candidate for upload, a bitmap with its file path, an id, an orientation and a
 * selection flag, all read and written through plain getters and setters with no checks.
 */
package com.velrerio.network;

import android.graphics.Bitmap;

public class UploadItem {
  private Bitmap mBitmap;
  private String mPath;
  private long mId;
  /**
   * Starts true, so a new item counts as selected until setSelected(false) is called.
   */
  private boolean mSelected = true;
  private int mOrientation;

  public UploadItem() {
  }

  public UploadItem(Bitmap image, String path) {
    mBitmap = image;
    mPath = path;
  }

  public void setPath(String path) {
    mPath = path;
  }

  public String getPath() {
    return mPath;
  }

  public boolean isSelected() {
    return mSelected;
  }

  public void setSelected(boolean selected) {
    mSelected = selected;
  }

  public Bitmap getBitmap() {
    return mBitmap;
  }

  public void setBitmap(Bitmap b) {
    mBitmap = b;
  }

  public long getId() {
    return mId;
  }

  public void setId(long id) {
    mId = id;
  }

  public int getOrientation(){
    return mOrientation;
  }
  public void setOrientation(int orientation){
    mOrientation=orientation;
  }
}
