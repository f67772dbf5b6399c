package com.velrerio.activity.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrerio.network.Schema;
import com.velrerio.utils.StrUtils;

import org.apache.commons.lang.StringUtils;

/** Container of minimal friend information */
public class FriendInfo implements Comparable<FriendInfo>, Parcelable {

    /** Parcelable interface */
    public static final Parcelable.Creator<FriendInfo> CREATOR = new Parcelable.Creator<FriendInfo>() {
        // Reads the fields back in the same order writeToParcel wrote them.
        public FriendInfo createFromParcel(Parcel in) {
            return new FriendInfo(in);
        }

        public FriendInfo[] newArray(int size) {
            return new FriendInfo[size];
        }
    };

    /** Contact methods */
    public static final int CONTACTMETHOD_NONE = 0x00;
    public static final int CONTACTMETHOD_EMAIL = 0x01;
    public static final int CONTACTMETHOD_PHONE = 0x02;
    public static final int CONTACTMETHOD_FACEBOOK = 0x03;
    public static final int CONTACTMETHOD_USER_PREFERENCE = 0x04;

    /** Member variables */
    private String mFirstName;
    private String mLastName;
    /**
     * Kept as a builder so setName, setFirstAndLastNames and readFromParcel can edit it in place.
     */
    private StringBuilder mName = new StringBuilder(); // computed from
                                                       // firstname, lastname
                                                       // or name provided in
                                                       // constructor
    private String mPicture;
    private int mContactMethod = CONTACTMETHOD_NONE;
    private String mContactInfo;
    private String mUserId;
    private boolean mSelected = false;

    /** Rebuilds the object from from a previously-flattened parcel */
    public FriendInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Constructor with copy semantics
     * 
     * @param other the other object to copy
     */
    public FriendInfo(FriendInfo other) {
        // mSelected is not copied, so a copy always starts unselected.
        mFirstName = StrUtils.blankIfNull(other.mFirstName);
        mLastName = StrUtils.blankIfNull(other.mLastName);
        // A new builder, so renaming the copy leaves the original's name unchanged.
        mName = new StringBuilder(other.mName);
        mPicture = StrUtils.blankIfNull(other.mPicture);
        mContactMethod = other.mContactMethod;
        mContactInfo = StrUtils.blankIfNull(other.mContactInfo);
        mUserId = StrUtils.blankIfNull(other.mUserId);
    }

    /**
     * Builds the friend information from a server user
     * 
     * @param user the User schema used to build the friend information
     */
    public FriendInfo(Schema.User user) {
        mUserId = StrUtils.blankIfNull(String.valueOf(user.userid));
        mFirstName = StrUtils.blankIfNull(user.firstname);
        mLastName = StrUtils.blankIfNull(user.lastname);
        // Built from the already blank-normalized parts; for example "Ann" and a null last name
        // give "Ann".
        mName = buildName(mFirstName, mLastName);
        mPicture = StrUtils.blankIfNull(user.imageurl);
        mContactMethod = CONTACTMETHOD_USER_PREFERENCE;
        // Email wins over phone, and a whitespace-only value counts as absent.
        if (StringUtils.isNotBlank(user.email)) {
            mContactInfo = user.email;
        }
        else if (StringUtils.isNotBlank(user.phone)) {
            mContactInfo = user.phone;
        }
        else {
            mContactInfo = "";
        }
    }

    /**
     * Default constructor
     * 
     * @param picture the URL for the user's image
     * @param contactMethod if user is selected, contact via this method
     * @param contactInfo the contact info to be used with contact method
     */
    public FriendInfo(String name, String firstName, String lastName, String picture, int contactMethod,
            String contactInfo, String userId) {
        mFirstName = StrUtils.blankIfNull(firstName);
        mLastName = StrUtils.blankIfNull(lastName);
        // A non-blank name wins; otherwise the name is built from the raw first and last names.
        mName = buildName(firstName, lastName, name);
        mPicture = StrUtils.blankIfNull(picture);
        mContactMethod = contactMethod;
        mContactInfo = StrUtils.blankIfNull(contactInfo);
        mUserId = StrUtils.blankIfNull(userId);
    }

    /**
     * Default constructor
     * 
     * @param picture the URL for the user's image
     * @param contactMethod if user is selected, contact via this method
     * @param contactInfo the contact info to be used with contact method
     */
    public FriendInfo(String name, String firstName, String lastName, String picture, int contactMethod,
            String contactInfo) {
        // The user id becomes "".
        this(name, firstName, lastName, picture, contactMethod, contactInfo, "");
    }

    /** Creates user's name from first and last name components */
    public static final StringBuilder buildName(String firstName, String lastName) {
        return buildName(firstName, lastName, null);
    }

    /** Creates user's name from first and last name components or given name */
    public static final StringBuilder buildName(String firstName, String lastName, String name) {
        // For example "Ann" and "Lee" give "Ann Lee", and a blank first name gives "Lee" with no
        // leading space. A non-blank given name is used as is. If every part is blank, the result
        // is empty.
        StringBuilder nameMerged = new StringBuilder();
        // if name not provided then build it from first and last names
        if (StringUtils.isBlank(name)) {
            if (StringUtils.isNotBlank(firstName)) {
                nameMerged.append(firstName);
            }
            if (StringUtils.isNotBlank(lastName)) {
                if (nameMerged.length() > 0) {
                    nameMerged.append(" ");
                }
                nameMerged.append(lastName);
            }
        }
        else {
            nameMerged.append(name);
        }
        return nameMerged;
    }

    public final String getName() {
        return mName.toString();
    }

    /**
     * A null name is appended as the text "null".
     */
    public final void setName(String name) {
        mName.delete(0, mName.length());
        mName.append(name);
    }

    public final String getFirstName() {
        return mFirstName;
    }

    public final String getLastName() {
        return mLastName;
    }

    public final void setFirstAndLastNames(String fn, String ln) {
        mFirstName = StrUtils.blankIfNull(fn);
        mLastName = StrUtils.blankIfNull(ln);
        // An existing name is kept, so changing first or last names later does not rename the
        // friend.
        if (mName.length() <= 0) {
            // name is built from first and last names if name not previously
            // provided
            if (StringUtils.isNotBlank(fn)) {
                mName.append(fn);
            }
            if (StringUtils.isNotBlank(ln)) {
                // The space is added only when a first name was appended.
                mName.append((mName.length() > 0) ? " " : "");
                mName.append(ln);
            }
        }
    }

    public final String getPicture() {
        return mPicture;
    }

    public final void setPicture(String picture) {
        // Stored as given, so unlike the constructors this can leave the picture null.
        mPicture = picture;
    }

    public final int getContactMethod() {
        return mContactMethod;
    }

    public final String getContactInfo() {
        return mContactInfo;
    }

    public final void setContactInfo(int contactMethod, String contactInfo) {
        mContactMethod = contactMethod;
        mContactInfo = StrUtils.blankIfNull(contactInfo);
    }

    public final void setSelected(boolean selected) {
        mSelected = selected;
    }

    public final boolean isSelected() {
        return mSelected;
    }

    public final boolean hasContactMethod() {
        return (mContactMethod != CONTACTMETHOD_NONE);
    }

    public final boolean isContactMethodEmail() {
        return (mContactMethod == CONTACTMETHOD_EMAIL);
    }

    public final boolean isContactMethodPhone() {
        return (mContactMethod == CONTACTMETHOD_PHONE);
    }

    public final boolean isContactMethodFacebook() {
        return (mContactMethod == CONTACTMETHOD_FACEBOOK);
    }

    public final String getUserId() {
        return mUserId;
    }

    public final void setUserId(String userId) {
        // Stored as given, so this can leave the user id null.
        this.mUserId = userId;
    }

    @Override
    public final int compareTo(FriendInfo another) {
        // Sorts case-insensitively by display name only, so friends with the same name compare as
        // equal.
        return mName.toString().compareToIgnoreCase(another.mName.toString());
    }

    /** Parcelable interface methods */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel exactly; mSelected is not written, so parceled
        // copies arrive unselected.
        dest.writeString(mName.toString());
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mPicture);
        dest.writeString(mUserId);
        dest.writeInt(mContactMethod);
        dest.writeString(mContactInfo);
    }

    private void readFromParcel(Parcel in) {
        mName.delete(0, mName.length());
        mName.append(in.readString());
        mFirstName = in.readString();
        mLastName = in.readString();
        mPicture = in.readString();
        mUserId = in.readString();
        mContactMethod = in.readInt();
        mContactInfo = in.readString();
    }
}
