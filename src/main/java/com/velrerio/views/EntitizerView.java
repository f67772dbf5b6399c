package com.velrerio.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A horizontally scrolling row of friend name pillboxes. Newly added friends are kept in
 * mAddedFriends and can be removed. Existing friends are kept in mExistingFriends and never can
 * be. Each pillbox carries its Entity as its tag.
 */
public class EntitizerView extends HorizontalScrollView {

    // Inflater
    private LayoutInflater mInflater;
    private LinearLayout mRootLayout;

    private ArrayList<Entity> mAddedFriends = new ArrayList<Entity>();
    private ArrayList<Entity> mExistingFriends = new ArrayList<Entity>();

    private EntitizerListener mListener;

    public EntitizerView(Context context) {
        super(context);
        init(context);
    }

    public EntitizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EntitizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * This function is called by the EntitizerView constructors to initialize the object.
     * 
     * @param context
     */
    private void init(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setHorizontalScrollBarEnabled(false);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        mRootLayout = new LinearLayout(context);
        mRootLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mRootLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRootLayout);
    }

    /**
     * This function removes the friend if it was already added, otherwise adds it as a new friend.
     * 
     * @param friend
     */

    public void addOrRemoveFriend(Context context, FriendInfo friend) {
        // The lookup only searches newly added friends, so only those are toggled off here.
        Entity e = findFriend(friend);
        if (e != null) {
            removeFriend(e);
        } else {
            addFriend(context, friend, true);
        }
    }

    /**
     * This function is called to add existing friends, which cannot be removed.
     * 
     * @param friend
     */

    public void addExistingFriend(Context context, FriendInfo friend) {
        addFriend(context, friend, false);
    }

    /**
     * This function is called to get the number of new friends added
     */

    public int getNumNewFriends() {
        return mAddedFriends.size();
    }

    /**
     * This function creates a friend's name pillbox.
     * 
     * @param context
     * @param friend
     */
    private TextView createFriendPillbox(final Context context, FriendInfo friend) {
        TextView pillBox = (TextView) mInflater.inflate(R.layout.pillbox, null);
        pillBox.setText(friend.getName());
        pillBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Entity set in addFriend. A pillbox for an existing friend is not
                // in mAddedFriends, so clicking it only shows a toast.
                final Entity e = (Entity) v.getTag();
                if (!mAddedFriends.contains(e)) {
                    Toast.makeText(getContext(), R.string.createstream_unabletoremove, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.createstream_removefriend_alertbox_title).setMessage(
                                    context.getString(R.string.createstream_removefriend_alertbox_message) + " "
                                            + e.friend.getName() + "?")
                                    .setPositiveButton(R.string.alertdialog_button_OK, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    removeFriend(e);
                                                    // mListener is called without a null check, so
                                                    // setListener must be called before a removal can be
                                                    // confirmed.
                                                    mListener.onFriendRemove();
                                                }
                                            }).setNegativeButton(R.string.alertdialog_button_cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                    builder.show();
                }
            }
        });
        return pillBox;
    }

    /**
     * This function creates a pillbox view for the friend and adds it to the RootLayout
     * 
     * @param context
     * @param friend
     */
    private void addFriend(Context context, FriendInfo friend, boolean addToList) {
        final Entity entity = new Entity();
        TextView pillBox = createFriendPillbox(context, friend);
        pillBox.setTag(entity);
        entity.pillBox = pillBox;
        entity.friend = friend;
        if (addToList) {
            mAddedFriends.add(entity);
        } else {
            mExistingFriends.add(entity);
        }
        // Marks the FriendInfo as selected. removeFriend and clearFriends reset the flag.
        friend.setSelected(true);
        // The lists change at once, but the view is added from the UI task queue. The scroll is
        // posted as a separate task so it runs after the addView task, bringing the newest pillbox
        // into view.
        Core.postUiTask(new Runnable() {
            @Override
            public void run() {
                mRootLayout.addView(entity.pillBox);
                Core.postUiTask(new Runnable() {
                    @Override
                    public void run() {
                        EntitizerView.this.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        });
    }

    /**
     * This function finds a newly added friend in the list based off the FriendInfo object, returning null if
     * there is none.
     * 
     * @param f
     */
    private Entity findFriend(FriendInfo f) {
        final Iterator<Entity> iterator = mAddedFriends.iterator();
        Entity e;
        while (iterator.hasNext()) {
            e = iterator.next();
            // Matches by reference, not equality, so a different FriendInfo object for the same
            // person is not found.
            if (e.friend == f) {
                return e;
            }
        }
        return null;
    }

    /**
     * This function removes a friend from the list.
     * 
     * @param e
     */
    private void removeFriend(Entity e) {
        e.friend.setSelected(false);
        mAddedFriends.remove(e);
        // Removes the view synchronously, unlike addFriend, which posts the change, so this must
        // run on the UI thread.
        mRootLayout.removeView(e.pillBox);
    }

    /**
     * This function clears the list.
     */

    public void clearFriends() {
        // Both lists are deselected and emptied immediately. The views are removed later from the
        // UI task queue.
        Iterator<Entity> iterator;
        iterator = mAddedFriends.iterator();
        while (iterator.hasNext()) {
            Entity e = iterator.next();
            e.friend.setSelected(false);
        }
        iterator = mExistingFriends.iterator();
        while (iterator.hasNext()) {
            Entity e = iterator.next();
            e.friend.setSelected(false);
        }

        mAddedFriends.clear();
        mExistingFriends.clear();
        Core.postUiTask(new Runnable() {
            @Override
            public void run() {
                mRootLayout.removeAllViews();
            }
        });
    }

    /**
     * This function is called to get the list of newly added friends.
     */

    public ArrayList<FriendInfo> getAddedFriends() {
        ArrayList<FriendInfo> addedFriends = new ArrayList<FriendInfo>();
        for (Entity e : mAddedFriends) {
            addedFriends.add(e.friend);
        }
        return addedFriends;

    }

    /**
     * This function computes the list of added friends whose contact method is a phone
     */

    public ArrayList<FriendInfo> getFriendsWithSMS() {
        ArrayList<FriendInfo> friendstoSMSInvite = new ArrayList<FriendInfo>();
        for (Entity e : mAddedFriends) {
            FriendInfo friend = e.friend;
            if (friend.isContactMethodPhone()) {
                friendstoSMSInvite.add(friend);
            }
        }
        return friendstoSMSInvite;

    }

    /**
     * This function computes the dictionary of UserId to FriendInfoObject
     */

    public HashMap<String, FriendInfo> getIdToFriendMapping() {
        HashMap<String, FriendInfo> idToFriendMapping = new HashMap<String, FriendInfo>();
        for (Entity e : mAddedFriends) {
            FriendInfo f = e.friend;
            // If a user id repeats, the map keeps the last friend with that id.
            idToFriendMapping.put(f.getUserId(), f);
        }
        return idToFriendMapping;
    }

    /**
     * This function generates a stream name from the current user and the newly added friends.
     */
    public final String generateStreamName(Context context) {
        // users[0] is taken as the current user. The method returns null if the user list is null
        // or no friends were added. With one friend the result is ME, the localized "and", then
        // the name and a period. With four friends it is ME, the first friend's name, the
        // localized "and", then "3" and the localized "others", since only the first friend is
        // named.
        Schema.UserList.User[] users = SessionManager.getUserProfile().userlist;
        if (users == null)
            return null;

        String streamName = null;
        String ME = users[0].first_name + " " + users[0].last_name;
        switch (mAddedFriends.size()) {
        case 0: // no name
            streamName = null;
            break;
        case 1:

            streamName = ME + " " + context.getString(R.string.createstream_and) + " " + mAddedFriends.get(0).friend.getName() + ".";
            break;
        case 2:
            streamName = ME + ", " + mAddedFriends.get(0).friend.getName() + " " + context.getString(R.string.createstream_and) + " "
                    + (context.getString(R.string.createstream_other));
            break;
        default:
            streamName = ME + ", " + mAddedFriends.get(0).friend.getName() + " " + context.getString(R.string.createstream_and) + " "
                    + (mAddedFriends.size() - 1) + " " + context.getString(R.string.createstream_others);
        }

        return streamName;
    }

    public interface EntitizerListener {
        public void onFriendRemove();
    }

    public void setListener(EntitizerListener listener) {
        mListener = listener;
    }

    /**
     * This class defines the structure of the Entity object.
     */
    private class Entity {
        public TextView pillBox;
        public FriendInfo friend;
    }
}
