/*
 * Plain mapping classes whose public fields take the values of server responses, with nested
 * static classes standing for nested objects and arrays standing for repeated elements. Many
 * response types extend Result and so share its return code and id fields. Media entries carry a
 * Content whose list of available sizes drives getSuffix, and MediaPreview and ActivityItem build
 * image URLs by appending that suffix to contentbaseurl. User, Content and ActivityItem can travel
 * in an Android Parcel, each writing and reading its fields in one fixed order, with ActivityItem
 * nesting the other two. Static converters copy MediaPreview data into ActivityItem objects.
 */
package com.velrerio.network;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.TextView;

import com.velrerio.activity.shared.FriendInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides all schema mapping for JSON.
 * Maps are created using the form
 *   public static class JSONOBJECTNAME { 
 *        int elementFromJSON; 
 *        JSONOBJECTTYPE nextHierarchyFromSJON;
 *        JSONOBJECTTYPE[] arrayFromJSON;
 *   }
 */
public class Schema {
  public static class UserList {
    public static class User {
      public static class Account {
        public static class Token {
          public String token;
        }

        public String id;
        public String identifier;
        public String type;
        public String state;
        public boolean primary;
        public Token token;
      }

      public String id;
      public String first_name;
      public String last_name;
      public String profile_pic_url;
      public String profile_pic_url_large;
      public String profile_pic_url_small;
      public Account[] account;

      /**
       * Always returns a new mutable list, empty when the array is null, so callers need no null
       * check and adding or removing entries leaves the account array unchanged.
       */
      public ArrayList<Account> getAccounts() {
        return account == null ? new ArrayList<Account>() : new ArrayList<Account>(Arrays.asList(account));
      }
    }

    public User[] userlist;
  }

  public static class TMobileMediaItem {
    public static class Link {
      public static class MediaGroup {
        public MediaUrl content;
        public MediaUrl[] thumbnail;

        public static class MediaUrl {
          public String url;
        }
      }

      public MediaGroup group;
    }

    public String id;
    public String published;
    public String updated;
    public String title;
    public Link[] link;

  }

  public static class InternalSessionObject {
    public String error;
    public String error_description;
    public String access_token;

    /**
     * True only for a non-null session whose access_token holds at least one non-whitespace
     * character, since isNotBlank rejects null, empty and all-space strings; the error fields play
     * no part.
     */
    public static boolean isValidSession(final InternalSessionObject session) {
      if (session == null) {
        return false;
      }

      return (session != null && StringUtils.isNotBlank(session.access_token));
    }
  }

  public static class SectionHolder {
    public TextView title;
  }

  public static class ItemState {
    public boolean flag;
    public boolean like;
  }

  public static class SessionObject {
    public long uid;
    public long expires;
    public String session_key;
    public String secret;
    public String sig;
  }

  public static class FriendList {
    public FriendData data;

    /**
     * Error object
     */
    public Error error;

    public static class FriendData {
      public String[] first_name;
      public String[] last_name;
      public String[] id;
      public String[] picture;
    }

    public static class Error {
      public String message;
      public String type;
    }
  }

  public static class Options {
    public int serverEnvironment;
  }

  /* VodaFone Mappings */
  public static class VodaFoneAddContent {
    public static class Response {
      public static class ContentList {
        public long contentid;
      }

      public static class Error {
        public String code;
        public String err;
      }

      public String stat;
      public ContentList[] contentidlist;
      public Error err;
    }

    public Response rsp;
  }

  public static class VodaFoneMediaItems {
    public static class Response {
      public static class MediaList {
        public static class MediaItem {
          public String originalurl;
          public String previewurl;
          public long contentid;
          public String filename;
          public String url;
          public String bytesmime;
          public long created; // UTC
          public long updated; // UTC
        }

        public MediaItem[] content;
      }

      public long updated; // UTC
      public String stat;
      public int items;
      public MediaList contentlist;
    }

    public Response rsp;
  }

  public static class VodaFoneAlbums {
    public static class Response {
      public static class albumslist {
        public static class albumitem {
          public long created; // UTC
          public long updated; // UTC
          public String lastaddedcontenturl;
          public int items;
          public int albumid;
          public String title;
          public int userid;
          public String slug;
          public String system;
          public boolean readonly;
        }

        public albumitem[] album;
      }

      public String stat;
      public int items;
      public long updated; // UTC
      public albumslist albumlist;
    }

    public Response rsp;
  }

  public static class VodaFoneAddAlbums {
    public static class VFAlbumIDList {
      public int[] albumid;
    }

    public String stat;
    public VFAlbumIDList albumidlist;
  }

  public static class VodaFoneSession {
    public String sessionid;
    public String sessionsecret;
    public int userid;
    public String username;
    public int level;
  }

  /**
   * Ordered from smallest to largest; Content.getSuffix maps each value to a pixel width and falls
   * back through the smaller ones.
   */
  public static enum RequestedResolution {
    LOW_DENSITY_THUMB, HIGH_DENSITY_THUMB, MEDIUM, LOW_DENSITY_SCREEN, HIGH_DENSITY_SCREEN, FULLSCREEN,
  };

  /* Coveritect Mappings */
  public static class Result {
    // data elements
    public long returncode;
    /**
     * Subclasses inherit returncode, mediaid and commentid, so every response mapped through them
     * has these fields, left at the long default 0 unless filled.
     */
    public long mediaid;
    public long commentid;
  }

  public static class AuthUser extends Result {
    // data elements
    public long sessionid;
    public String sessionkey;
    public long userid;

    protected long msgcount;
  }

  public static class UserInfo extends Result {

    public User[] user;
  }

  public static class EventRecentUser extends Result implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable across builds while the
     * fields stay compatible; changing it makes earlier serialized data fail to load.
     */
    private static final long serialVersionUID = 4607364270158937121L;

    // data elements
    public long eventid;
    public User[] user;
  }

  public static class LiveShareEvents extends Result {
    //output query parameters
    public int total;
    public long datetime;

    //data elements
    public Event[] event;
  }

  public static class SendEventInvitation extends Result {
    public String sms_string;
  }

  public static class Event implements Serializable{
   private static final long serialVersionUID = 3228833832931982037L;

    // Eventful source type.
    private static final int SOURCETYPE_EVENTFUL = 5;

    // Velrerio source type.
    private static final int SOURCETYPE_VELRERIO = 2;

    // User created source type.
    private static final int SOURCETYPE_USER = 1;

    public static final int EVENT_TYPE_MUSIC = 1;
    public static final int EVENT_TYPE_FESTIVALS = 5;
    public static final int EVENT_TYPE_FILM = 6;
    public static final int EVENT_TYPE_NIGHTLIFE = 15;
    public static final int EVENT_TYPE_SPORTS = 25;

    /**
     * Values for visibility, read by isPublicStream and isPersonalStream; any other value passes
     * neither visibility test.
     */
    public static final int VISIBILITY_PUBLIC = 1;
    public static final int VISIBILITY_PRIVATE = 2;

    // If it has been synced with the server
    public boolean hasbeensynced = true;

    public long eventid;
    public int mediaitems;
    public int type;
    public long creationdatetime; // UTC
    public long updatedatetime; // UTC
    public long startdatetime; // UTC
    public long enddatetime; // UTC
    public boolean evergreen;
    public int visibility;
    public String name;
    public String description;
    public String host;
    public String city;
    public String province;
    public String address;
    public String postcode;
    public String phone;
    public String tag;
    public String imageurl;
    public String ticketurl;
    public long sourceeventid;
    public int sourceid;
    public int moderationtype;
    public boolean moderator;
    public boolean subscribed;
    public boolean featured;
    /**
     * MediaPreview is Serializable, so previews are written along with the event when it is
     * serialized.
     */
    public ArrayList<MediaPreviewRsp.MediaPreview> previews;
    public EventRecentUser recentusers;
    public float latitude;
    public float longitude;
    public int icon;

    /**
     * The source constants are private, so this getter is the only way outside code can read the
     * user-created value, 1.
     */
    public static int getPersonalSourceType(){
      return SOURCETYPE_USER;
    }

    /**
     * False for null and for eventid 0 or -1, both taken as no event; eventid 42 gives true.
     */
    public static boolean isValidStream(final Event evt) {
      return ((evt != null) && (evt.eventid != 0L && evt.eventid != -1L));
    }
    
    /**
     * Visibility 1 makes the event public whatever its source, while visibility 0 with sourceid 1
     * makes it neither public nor personal.
     */
    public boolean isPublicStream() {
      // Velrerio and Eventful sources count as public whatever their visibility. So an event with
      // VISIBILITY_PRIVATE and sourceid 2 is both public and personal.
      return ((this.visibility == VISIBILITY_PUBLIC) || (this.sourceid == SOURCETYPE_VELRERIO) || (this.sourceid == SOURCETYPE_EVENTFUL));
    }
    
    public boolean isPersonalStream() {
      // Depends only on visibility, so the source never affects this result.
      return (this.visibility == VISIBILITY_PRIVATE);
    }

  }

  public static class Rankings extends Result {
    public static class Ranking {
      public static class User {
        public long userid;
        public String firstname;
        public String lastname;
        public String imageurl;
      }

      public long rankingid;
      public long mediaid;
      public long value;
      public User user;
      public long updatedatetime; // UTC
    }

    public Ranking[] ranking;
  }

  public static class Comments extends Result {
    public static class Comment {
      public long mediaid;
      public long commentid;
      public long eventid;
      public long myflag;
      public User user;
      public String text;
      public long creationdatetime; // UTC
      public long updatedatetime; // UTC
    }

    public Comment[] comment;
  }

  public static class Notifications extends Result implements Serializable {
   private static final long serialVersionUID = 5111646177894853342L;

    public static class Notification implements Serializable {
      private static final long serialVersionUID = -2473485333184423961L;

      public long notificationid;
      public long eventid;
      public long userid;
      public int type;
      public String param1;
      public String param2;
      public String param3;
      public String param4;
      public boolean received;
      public boolean delivered;
      public boolean deleted;
      public long creationdatetime;
      public long updatedatetime;
    }

    public Notification[] notification;
  }

  public static class SharedEventUsersRsp extends Result {
    public long datetime;
    public int total;

    public static class SharedEventUsersList {
      public static class TargetUser {
        public String userid;
        public String firstname;
        public String lastname;
        public String email;
        public String facebookid;
        public String phone;
        public String imageurl;
      }

      // 0..x
      public TargetUser[] targetuser;
    }

    public SharedEventUsersList sharedeventusers;
  }

  public static class ReservedUsersRsp extends Result {
    public long datetime;
    public static class ReservedUserInfo {
      public String userid;
      public String email;
      public String facebookid;
      public String phone;
    }
    public ReservedUserInfo[] reservedusers;
  }

  public static class CreateEventRsp extends Result {
    public long eventid;
  }

  public static class MediaPreviewRsp extends Result implements Serializable {
   private static final long serialVersionUID = -6767503089059934348L;
    
   public static class MediaPreview implements Serializable {
      private static final long serialVersionUID = -8112335322388723959L;
      public long eventid;
      public long mediaid;
      public int ranking;
      public int commentcount;
      public String contentbaseurl;
      public Content content;
      public boolean deleted;
      public User user;
      public int flagcount;
      public boolean flagoverride;
      public int myflag;

      /**
       * Delegates to content, which must be set before this is called.
       */
      public String[] getSuffix(RequestedResolution[] requestedResolutions) {
        return content.getSuffix(requestedResolutions);
      }

      /**
       * Wraps the single resolution in a one-element array and appends its suffix to the base;
       * with sizes "128" and "480", no extension and LOW_DENSITY_SCREEN, a base of "abc" becomes
       * "abc_480.jpg".
       */
      public String getContentUrl(RequestedResolution res) {
        RequestedResolution[] requestedResolutions = new RequestedResolution[1];
        requestedResolutions[0] = res;
        String[] suffix = content.getSuffix(requestedResolutions);
        return contentbaseurl + suffix[0];
      }

      // |--deleted--| |--flagcount--2|flagoverride| and myflag>0 ==>
      // item is deleted
      public boolean isDeleted() {
        // Examples: flagcount 3 with flagoverride false hides the item; flagoverride true keeps it
        // shown if deleted is false and myflag is 0; myflag 1 alone hides it.
        return (deleted || myflag > 0 || ((flagcount >=2) && !flagoverride));
      }
    }

    public MediaPreview[] media;
    public int total;
  }

  public static class User implements Serializable, Parcelable {
    private static final long serialVersionUID = 8244666200367166618L;

    // seed value
    public long userid;

    // network supplied
    public String userguid;
    public String firstname;
    public String lastname;
    public String email;
    public String phone;
    public String facebookid;
    public String twitterid;
    public String imageurl;
    public boolean notifiable;
    public boolean canpost;
    public boolean notify_via_email;
    
    public User() {
    }

    // Constructor used when de-serializing from Parcel.
    public User(Parcel in) {
      readFromParcel(in);
    }

    /**
     * Android reads a Parcelable through this public static field named CREATOR; createFromParcel
     * rebuilds one User and newArray allocates typed arrays.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
      public User createFromParcel(Parcel in) {
        return new User(in);
      }

      public User[] newArray(int size) {
        return new User[size];
      }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    public int describeContents() {
      return 0;
    }

    /**
     * Only userid, names, imageurl and email are parceled, so userguid, phone, facebookid,
     * twitterid and the three flags come back null or false after a parcel round trip, while Java
     * serialization keeps every field.
     */
    public void writeToParcel(Parcel out, int flags) {
      out.writeLong(userid);
      out.writeString(firstname);
      out.writeString(lastname);
      out.writeString(imageurl);
      out.writeString(email);
    }

    private void readFromParcel(Parcel in) {
      // Order of reading from the parcel should match the order of writing to it.
      userid = in.readLong();
      firstname = in.readString();
      lastname = in.readString();
      imageurl = in.readString();
      email = in.readString();
    }

    public String fullName() {
      // The name format is whatever FriendInfo.getName builds from this user.
      return (new FriendInfo(this)).getName();
    }
  }

  public static class Content implements Serializable, Parcelable {
    private static final long serialVersionUID = -7533349411586116480L;

    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
      public Content createFromParcel(Parcel in) {
        return new Content(in);
      }

      public Content[] newArray(int size) {
        return new Content[size];
      }
    };

    public String type;
    public String extension;
    /**
     * Available widths as decimal strings, read by getSuffix.
     */
    public String[] size;
    
    public Content() {
    }
    
    // Constructor used when de-serializing from Parcel.
    public Content(Parcel in) {
      readFromParcel(in);
    }
    
    public int describeContents() {
      return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
      out.writeString(type);
      out.writeString(extension);
      // writeStringArray records the length with the items, so a null size array comes back as
      // null from createStringArray.
      out.writeStringArray(size);
    }

    private void readFromParcel(Parcel in) {
      // Order of reading from the parcel should match the order of writing to it.
      type = in.readString();
      extension = in.readString();
      size = in.createStringArray();
    }
    
    /**
     * Returns one suffix per requested resolution in the same order, each made of an underscore, a
     * width, a dot and the extension, such as "_960.png".
     */
    public String[] getSuffix(RequestedResolution[] requestedResolutions) {
      String[] suffix = new String[requestedResolutions.length];
      // With a null or empty size list every entry becomes "_128.jpg" and the extension is
      // ignored.
      if ((size != null) && (size.length != 0)) {
        // Collect available resolutions from server.
        HashSet<Integer> availableResolutions = new HashSet<Integer>();
        for (String str : size) {
          // Repeated widths collapse in the set, and a non-numeric entry makes the whole call
          // throw NumberFormatException.
          availableResolutions.add(Integer.parseInt(str));
        }
        for (int i = 0; i < requestedResolutions.length; i++) {
          // Choose best available resolution, falling back to smaller ones.
          switch(requestedResolutions[i]) {
          // The missing break statements between cases are the fallback: when a width is absent
          // control drops to the next smaller case. With sizes "256" and "960" and FULLSCREEN,
          // 1920 and 1024 miss, 960 hits, so the suffix is "_960".
          case FULLSCREEN:
            if (availableResolutions.contains(1920)) {
              suffix[i] = "_1920";
              break;
            }
            if (availableResolutions.contains(1024)) {
              suffix[i] = "_1024";
              break;
            }
          case HIGH_DENSITY_SCREEN:
            if (availableResolutions.contains(960)) {
              suffix[i] = "_960";
              break;
            }
          case LOW_DENSITY_SCREEN:
            if (availableResolutions.contains(480)) {
              suffix[i] = "_480";
              break;
            }
          case MEDIUM:
            if (availableResolutions.contains(256)) {
              suffix[i] = "_256";
              break;
            }
          // Both thumbnail densities ask for the same width of 128.
          case HIGH_DENSITY_THUMB:
          case LOW_DENSITY_THUMB:
            if (availableResolutions.contains(128)) {
              suffix[i] = "_128";
              break;
            }
          default:
            // Nothing at or below the request: take the smallest size the server has.
            Log.w("ActivityItem", "Requested resolution not found and no smaller substitute was found.");
            // Every enum value has its own case, so this is reached only after 128 is missing; the
            // set is non-empty here, so min cannot fail. With only "300" and a MEDIUM request, 256
            // and 128 miss and the result is "_300", larger than asked.
            suffix[i] = "_" + Collections.min(availableResolutions);
            break;
          }
          // Appended after the switch so each branch adds only the width; a null extension gives
          // "jpg".
          suffix[i] = suffix[i] + "." + (extension == null ? "jpg" : extension);
        }
      } else {
        // Server has not provided size information.  Fallback.
        for (int i = 0; i < requestedResolutions.length; ++i) {
          suffix[i] = "_128.jpg";
        }
      }
      return suffix;
    }
  }

  public static class ActivityItem implements Serializable, Parcelable {
    public static final Parcelable.Creator<ActivityItem> CREATOR = new Parcelable.Creator<ActivityItem>() {
      public ActivityItem createFromParcel(Parcel in) {
        return new ActivityItem(in);
      }

      public ActivityItem[] newArray(int size) {
        return new ActivityItem[size];
      }
    };

    private static final long serialVersionUID = 1800905856671747398L;

    public long mediaid;
    public long eventid;
    public long creationdatetime; // UTC
    public long updatedatetime; // UTC
    public String contentbaseurl;
    public Content content;
    public boolean featured;
    public int ranking;
    public int commentcount;
    public boolean deleted;
    public User user;
    public int flagcount;
    public boolean flagoverride;
    public int myflag;
    public int myranking;

    public ActivityItem() {
    }

    // Constructor used when de-serializing from Parcel.
    public ActivityItem(Parcel in) {
      readFromParcel(in);
    }

    // |--deleted--| |--flagcount--2|flagoverride| and myflag>0 ==>
    // item is deleted
    public boolean isDeleted() {
      // Same rule as MediaPreview.isDeleted: deleted, or any own flag, or two or more flags
      // without override.
      return (deleted || myflag > 0 || ((flagcount >= 2) && !flagoverride));
    }

    /**
     * Same URL building as MediaPreview.getContentUrl: one-element request, first suffix appended
     * to contentbaseurl.
     */
    public String getContentUrl(RequestedResolution res) {
      RequestedResolution[] requestedResolutions = new RequestedResolution[1];
      requestedResolutions[0] = res;
      String[] suffix = content.getSuffix(requestedResolutions);
      return contentbaseurl + suffix[0];
    }

    public String[] getSuffix(RequestedResolution[] requestedResolutions) {
      return content.getSuffix(requestedResolutions);
    }

    public int describeContents() {
      return 0;
    }

    /**
     * Fields go out in a fixed order that readFromParcel repeats exactly; booleans are written as
     * 1 or 0, and content and user are nested as their own Parcelables.
     */
    public void writeToParcel(Parcel out, int flags) {
      out.writeLong(mediaid);
      out.writeLong(eventid);
      out.writeLong(creationdatetime);
      out.writeLong(updatedatetime);
      out.writeString(contentbaseurl);
      out.writeParcelable(content, flags);
      out.writeInt(featured ? 1 : 0);
      out.writeInt(ranking);
      out.writeInt(commentcount);
      out.writeInt(deleted ? 1 : 0);
      out.writeParcelable(user, flags);
      out.writeInt(flagcount);
      out.writeInt(flagoverride ? 1 : 0);
      out.writeInt(myflag);
      out.writeInt(myranking);
    }

    private void readFromParcel(Parcel in) {
      // Order of reading from the parcel should match the order of writing to it.
      mediaid = in.readLong();
      eventid = in.readLong();
      creationdatetime = in.readLong();
      updatedatetime = in.readLong();
      contentbaseurl = in.readString();
      // Passing a class loader lets the Parcel find the class named in the stream and build it
      // through its CREATOR.
      content = in.readParcelable(Content.class.getClassLoader());
      // Only the value 1 reads back as true; any other int gives false.
      featured = (in.readInt() == 1);
      ranking = in.readInt();
      commentcount = in.readInt();
      deleted = (in.readInt() == 1);
      user = in.readParcelable(User.class.getClassLoader());
      flagcount = in.readInt();
      flagoverride = (in.readInt() == 1);
      myflag = in.readInt();
      myranking = in.readInt();
    }
  }

  public static class ActivityItemCollection {
    public long eventid;
    public ActivityItem[] items;
  }

  public static class ActivityStream extends Result {
    // output query parameters
    public ActivityItem[] media;
    public int total;
  }

  /**
   * Returns an empty list for null input. creationdatetime, updatedatetime, featured and myranking
   * have no source in MediaPreview and stay 0 or false. content and user are shared references, so
   * a change through one object shows in the other. Each list element must be non-null.
   */
  public static ArrayList<ActivityItem> convertMediaPreviewsToActivityItems(ArrayList<MediaPreviewRsp.MediaPreview> previews) {
    ArrayList<ActivityItem> items = new ArrayList<ActivityItem>();
    if (previews != null) {
      for (MediaPreviewRsp.MediaPreview mp : previews ) {
        ActivityItem item = new ActivityItem();
        item.commentcount = mp.commentcount;
        item.contentbaseurl = mp.contentbaseurl;
        item.deleted = mp.deleted;
        item.eventid = mp.eventid;
        item.flagcount = mp.flagcount;
        item.flagoverride = mp.flagoverride;
        item.mediaid = mp.mediaid;
        item.myflag = mp.myflag;
        item.ranking = mp.ranking;
        item.content = mp.content;
        item.user= mp.user;
        items.add(item);
      }
    }
    return items;
  }

  public static ActivityItem convertMediaPreviewToActivityItem(MediaPreviewRsp.MediaPreview mp) {
    ArrayList<MediaPreviewRsp.MediaPreview> previews = new ArrayList<MediaPreviewRsp.MediaPreview>();
    previews.add(mp);
    ArrayList<ActivityItem> items = convertMediaPreviewsToActivityItems(previews);
    // Wraps the one preview in a list and reuses the batch converter, returning its single result.
    return (items != null && items.size() > 0) ? items.get(0) : null;
  }

}
