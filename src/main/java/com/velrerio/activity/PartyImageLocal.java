/*
 * Holds a locally stored photo and its upload details; state takes the STATE_ values -1 not
 * uploaded, 0 uploading, 1 success, 2 fail.
 */
package com.velrerio.activity;

public class PartyImageLocal {
  public static final int STATE_NOT_UPLOADED = -1;
  public static final int STATE_UPLOADING = 0;
  public static final int STATE_SUCCESS = 1;
  public static final int STATE_FAIL = 2;

  public long id;
  public String filepath;
  public String uploadid;
  public String eventtitle;
  public String eventimgurl;
  public String title;
  public String tag;
  public long time;
  public int state;
  public int orientation;
  public boolean deleted;
}
