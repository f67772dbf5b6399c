/*
 * Feeds a list view with one row per friend showing name, picture, contact icon and contact text,
 * highlighting selected friends, and builds an alphabetical section index for fast scrolling. The
 * adapter works on its own copy of the list; setData swaps in a new copy, rebuilds the index and
 * refreshes the view. The contact-method icons are static, so every adapter instance shares them,
 * and each construction decodes them again.
 */
package com.velrerio.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsListAdapter extends BaseAdapter implements SectionIndexer {

    private static final String TAG = "FriendsListAdapter";
    /**
     * Static and reassigned by every constructor, so all instances end up using the bitmaps
     * decoded last.
     */
    private static Bitmap sContactIconPhone = null;
    private static Bitmap sContactIconEmail = null;
    private static Bitmap sContactIconFacebook = null;
    private static Bitmap sContactIconNone = null;
    /**
     * Per-instance picture shown in each row until the image decoder sets the friend's own
     * picture.
     */
    private final Bitmap FB_PLACEHOLDER;
    private ArrayList<FriendInfo> mFriendList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Maps an uppercase initial to the first position with that initial. setupAlphaIndex adds to
     * it without clearing, so after setData, initials from earlier data stay in the map, and a
     * repeated initial is overwritten with its newer position.
     */
    private HashMap<String, Integer> mAlphaIndex = new HashMap<String, Integer>();
    private Object[] mSections = new Object[] {};

    public FriendsListAdapter(Context context, ArrayList<FriendInfo> friendList) {
        mContext = context;
        // Copied, so later changes to the caller's list do not affect the rows until setData is
        // called.
        mFriendList = new ArrayList<FriendInfo>(friendList);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FB_PLACEHOLDER = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fb_pic_placeholder);

        // Get the bitmap objects for each contact method.
        sContactIconPhone = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.invite_icon_sms);
        sContactIconEmail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.invite_icon_email);
        sContactIconFacebook = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.invite_icon_facebook);
        sContactIconNone = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.invite_icon_donotnotify);

        setupAlphaIndex(mFriendList);
    }

    public int getCount() {
        return mFriendList.size();
    }

    public FriendInfo getItem(int position) {
        return mFriendList.get(position);
    }

    public long getItemId(int position) {
        // The ID is just the position, so it is not stable across setData.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Grab the individual FriendInfo item based on the position passed in
        FriendInfo info = mFriendList.get(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflated without a parent; recycled rows skip this and are fully overwritten below.
            convertView = mInflater.inflate(R.layout.frienditem, null);
        }

        Bitmap currContactIcon;
        String currContactInfo;
        // Phone uses the SMS icon and email the email icon, both with the contact text.
        // Facebook uses the Facebook icon with no text. Any other value trips the assertion when
        // assertions are enabled, then falls back to the do-not-notify icon.
        switch (info.getContactMethod()) {
            case FriendInfo.CONTACTMETHOD_PHONE:
                currContactIcon = sContactIconPhone;
                currContactInfo = info.getContactInfo();
                break;
            case FriendInfo.CONTACTMETHOD_EMAIL:
                currContactIcon = sContactIconEmail;
                currContactInfo = info.getContactInfo();
                break;
            case FriendInfo.CONTACTMETHOD_FACEBOOK:
                currContactIcon = sContactIconFacebook;
                currContactInfo = "";
                break;
            default:
                assert false;
                currContactIcon = sContactIconNone;
                currContactInfo = "";
                break;
        }

        ImageView currIcon = (ImageView) convertView.findViewById(R.id.contactMethodIcon);
        currIcon.setImageBitmap(currContactIcon);
        TextView contactDesc = (TextView) convertView.findViewById(R.id.contactInfo);
        contactDesc.setText(currContactInfo);

        // Set the friend name and contact info strings.
        TextView friendName = (TextView) convertView.findViewById(R.id.friendName);
        // Looks up the same view as contactDesc: one variable sets the text, the other sets the
        // colour.
        TextView contactInfo = (TextView) convertView.findViewById(R.id.contactInfo);

        // Set the background and selected text color.
        RelativeLayout main = (RelativeLayout) convertView.findViewById(R.id.main);

        friendName.setText(info.getName());
        // Both branches set every colour, so a recycled row never keeps the previous friend's
        // highlight.
        if (info.isSelected()) {
            friendName.setTextColor(Color.WHITE);
            contactInfo.setTextColor(Color.WHITE);
            main.setBackgroundResource(R.color.liveshare_blue);
        } else {
            friendName.setTextColor(Color.BLACK);
            contactInfo.setTextColor(Color.BLACK);
            main.setBackgroundColor(Color.WHITE);
        }
        ImageView friendPicture = (ImageView) convertView.findViewById(R.id.friendPic);
        // Set before decoding so a recycled row does not briefly show another friend's picture.
        friendPicture.setImageBitmap(FB_PLACEHOLDER);

        // Use the URL associated with this FriendInfo item
        Core.getImageDecoder().decodeImage(friendPicture, info.getPicture());

        return convertView;
    }

    public void setData(ArrayList<FriendInfo> friendInfo) {
        mFriendList = new ArrayList<FriendInfo>(friendInfo);
        setupAlphaIndex(mFriendList);
        notifyDataSetChanged();
    }

    /**
     * Assumes the list is sorted by name and every name is non-empty, since substring(0, 1) needs
     * at least one character. Example: "anna", "Alex", "bob" gives "a", which differs from "" and
     * adds A at 0; "A" then matches A case-insensitively and is skipped; "b" adds B at 2. Sections
     * become [A, B]. In an unsorted list a repeated initial adds a second section, and the map
     * keeps the later position.
     */
    private void setupAlphaIndex(ArrayList<FriendInfo> list) {
        ArrayList<String> alphaList = new ArrayList<String>();
        String currInitial;
        String lastItem = "";
        for (int i = 0; i < list.size(); i++) {
            currInitial = list.get(i).getName().substring(0, 1);
            if (!lastItem.equalsIgnoreCase(currInitial)) {
                String initial = currInitial.toUpperCase();
                alphaList.add(initial);
                mAlphaIndex.put(initial, i);
                lastItem = initial;
            }
        }

        // mSections is replaced only when the map holds entries, so an empty first list keeps the
        // initial empty array.
        if (mAlphaIndex.size() != 0) {
            mSections = alphaList.toArray();
        }
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections map to the last position, which is -1 for an empty list.
        if (section < 0 || section >= mSections.length) {
            // Return the last position.
            return mFriendList.size() - 1;
        } else {
            // Return the position of this section.
            return mAlphaIndex.get(mSections[section]);
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }
}
