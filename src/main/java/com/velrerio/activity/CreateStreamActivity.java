package com.velrerio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.activity.shared.FriendInfo;
import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.data.ContactsAccessor;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.network.UploadItem;
import com.velrerio.utils.LongSparseArray;
import com.velrerio.utils.StrUtils;
import com.velrerio.utils.ViewUtils;
import com.velrerio.views.CoolEditText;
import com.velrerio.views.EntitizerView;
import com.velrerio.views.LinearLayoutThatDetectsSoftKeyboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/*
 * This activity is for Creating a stream and adding friends plus sharing photos/videos It combines
 * the Create Stream and Share screens into one coherent whole. It also takes a parameter for
 * managing streams
 */

public class CreateStreamActivity extends LiveShareActivity implements Comparator<FriendInfo>,
        LinearLayoutThatDetectsSoftKeyboard.Listener, EntitizerView.EntitizerListener {
  public static final int INTENTMODE_INVALID = 0;
  public static final int INTENTMODE_SHARE = 1;
  public static final int INTENTMODE_NEWPHOTO = 2;
  public static final int INTENTMODE_CREATESTREAM = 3;
  public static final int INTENTMODE_PICKEDEXISTING = 4;
  public static final int INTENTMODE_MANAGESTREAM = 5;

  public static final String FRIENDS_TO_INVITE = "friends_to_invite";
  public static final String EVENT_CREATED_ID = "event_created_id";
  public static final String EVENT_CREATED_NAME = "event_created_name";

  private static final String TAG = "CreateStreamActivity";
  private static final long NEW_EVENT = 0;

  private AutoCompleteTextView mStreamNameEdit = null;
  private CoolEditText mAddFriendEdit = null;
  private ImageView mClearStreamButton = null;
  private int mIntentMode = INTENTMODE_INVALID;
  private Schema.Event mEvent = null;
  private boolean mSelectedExistingStream = false;
  private long mCurrentEventID = 0;

  private ListView mFriendList = null;
  private GridView mUploadPhotosGrid = null;
  private TableLayout mButtonBar = null;
  private boolean mKeyboardisShowing = false;

  private StreamListSelectAdapter mStreamListAdapter;
  private ArrayList<UploadItem> mUploadList = null;

  private FriendsListAdapter mFriendListAdapter;
  /**
   * Friend sets keyed by ContactsAccessor.generateKey of first and last name. Several entries with
   * the same name share one set.
   */
  private LongSparseArray<HashSet<FriendInfo>> mAllFriendsList = new LongSparseArray<HashSet<FriendInfo>>();
  private ArrayList<FriendInfo> mFilteredList = new ArrayList<FriendInfo>();
  private UploadImageAdapter mUploadPhotosAdapter;
  private EntitizerView mEntitizer;

  private int mTitleResId = -1;

  @Override
  public int getBreadcrumbResource() {
    return mTitleResId;
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // An unknown or blank action yields INTENTMODE_INVALID, and the activity returns
    // RESULT_CANCELED without building the UI.
    mIntentMode = determineIntentMode();
    if (mIntentMode == INTENTMODE_INVALID) {
      setResult(RESULT_CANCELED);
      finish();
    } else {
      // Filled only for PICKEDEXISTING (the intent data) and SHARE (EXTRA_STREAM); it stays empty
      // in the other modes.
      ArrayList<Uri> uriList = new ArrayList<Uri>(); // List of URIs passed in via intent
      Bundle extras = getIntent().getExtras();

      // Setup all the UI here
      switch (mIntentMode) {
      case INTENTMODE_PICKEDEXISTING:
        mTitleResId = R.drawable.title_sharephotos;
        Intent recvIntent = getIntent();
        Uri data = recvIntent.getData();
        uriList.add(data);
        break;
      case INTENTMODE_NEWPHOTO:
      case INTENTMODE_CREATESTREAM:
        mTitleResId = R.drawable.title_createstream;
        break;

      case INTENTMODE_SHARE:
        mTitleResId = R.drawable.title_sharephotos;
        String action = getIntent().getAction();
        if (Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
          Uri uri = extras.<Uri> getParcelable(Intent.EXTRA_STREAM);
          uriList.add(uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
          ArrayList<Uri> uriExtras = extras.<Uri> getParcelableArrayList(Intent.EXTRA_STREAM);
          uriList.addAll(uriExtras);
        }
        break;

      case INTENTMODE_MANAGESTREAM:
        mTitleResId = R.drawable.title_managestream;
        mSelectedExistingStream = true;
        // Bundle.getLong returns 0 for a missing key, so 0 is treated as "no stream to manage".
        mCurrentEventID = extras.getLong("ManageStream_ID");
        if (mCurrentEventID == 0) {
          // Error, including a 0 ID here - return.
          setResult(RESULT_CANCELED);
          finish();
          return;
        }
        break;

      default:
        // Return an error
        setResult(RESULT_CANCELED);
        finish();
        return;
      }

      // Add Top Level Content View
      setContentView(R.layout.createstream);

      LinearLayoutThatDetectsSoftKeyboard layout = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.main);
      layout.setListener(this);

      // Add Header and Footer
      TextView cancelButton = (TextView) findViewById(R.id.CancelButton);
      cancelButton.setOnClickListener(mCancelButtonOnClickListener);

      TextView positiveButton = (TextView) findViewById(R.id.PositiveButton);
      positiveButton.setOnClickListener(mCreateStreamButtonOnClickListener);

      if (mIntentMode == INTENTMODE_MANAGESTREAM) {
        positiveButton.setText(R.string.createstream_update);
      } else if (mIntentMode == INTENTMODE_CREATESTREAM) {
        positiveButton.setText(R.string.createstream_create);
      }

      // Stream name field
      mStreamNameEdit = (AutoCompleteTextView) findViewById(R.id.StreamName);
      mStreamNameEdit.setOnFocusChangeListener(mStreamNameOnFocusChangeListener);
      mStreamNameEdit.setOnClickListener(mStreamNameOnClickListener);

      // Populate stream list
      if (areWeSharingPhotos()) {
        ArrayList<Schema.Event> myStreams = (ArrayList<Schema.Event>) App.getGlobal("MyStreamListKey");
        ArrayList<Schema.Event> featuredStreams = (ArrayList<Schema.Event>) App.getGlobal("PublicStreamListKey");
        ArrayList<Schema.Event> allStreams = null;
        if (myStreams != null) {
          // A copy, so the shared list of my streams does not take in the featured ones.
          myStreams = new ArrayList<Schema.Event>(myStreams);
          if (featuredStreams != null) {
            myStreams.addAll(featuredStreams);
          }
          allStreams = myStreams;
        } else if (featuredStreams != null) {
          allStreams = featuredStreams;
        } else {
          allStreams = new ArrayList<Schema.Event>();
        }

        mStreamListAdapter = new StreamListSelectAdapter(this, allStreams);
        mStreamNameEdit.setAdapter(mStreamListAdapter);
        mStreamNameEdit.setCompletionHint(getString(R.string.createstream_selectstream_hint));
        mStreamNameEdit.setOnItemClickListener(mStreamNameOnItemClickListener);
        mStreamNameEdit.setHint(R.string.create_stream_new_existing_default_text);
      }

      // If this is a manage stream, disable the EditText
      if (mIntentMode == INTENTMODE_MANAGESTREAM) {
        setEditTextDisabled(mStreamNameEdit, StrUtils.blankIfNull(extras.getString("ManageStream_Name")));
      }

      // Friends List
      mAddFriendEdit = (CoolEditText) findViewById(R.id.AddFriend);
      mAddFriendEdit.setOnFocusChangeListener(mFriendNameOnFocusChangeListener);
      mAddFriendEdit.addTextChangedListener(mAddFriendTextWatcher);
      mAddFriendEdit.setOnClickListener(mAddFriendEditOnClickListener);
      mAddFriendEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            // dismiss the soft keyboard when the done key is pressed
            ViewUtils.hideSoftKeyboard(CreateStreamActivity.this, v);
            return true;
          }
          return false;
        }
      });

      // Set up entitized List
      mEntitizer = (EntitizerView) findViewById(R.id.entitizedList);
      mEntitizer.setListener(this);

      // Clear Stream button
      mClearStreamButton = (ImageView) findViewById(R.id.ClearStream);
      // initially invisible
      mClearStreamButton.setVisibility(View.INVISIBLE);
      mClearStreamButton.setOnClickListener(mClearStreamOnClickListener);

      // The list of friends to add to the stream
      mFriendListAdapter = new FriendsListAdapter(CreateStreamActivity.this, mFilteredList);
      mFriendList = (ListView) findViewById(R.id.friendList);
      mFriendList.setAdapter(mFriendListAdapter);
      mFriendList.setOnItemClickListener(mFriendListOnClickListener);

      // The list of photos to add to the share
      mUploadPhotosGrid = (GridView) findViewById(R.id.uploadPhotosGrid);
      if (areWeSharingPhotos()) {
        mUploadPhotosAdapter = new UploadImageAdapter(this, mIntentMode);
        mUploadPhotosGrid.setAdapter(mUploadPhotosAdapter);

        // require a login, then kick off the photo upload
        Core.postWorkTask(new Runnable() {
          @Override
          public void run() {
            SessionManager.loginRequired(CreateStreamActivity.this, R.string.loginrequired_upload, 0);
            if (SessionManager.isSessionValid()) {
              mUploadPhotosAdapter.startEarlyImageUpload(uriList);
            } else {
              // Quit the activity
              Toast.makeText(CreateStreamActivity.this, R.string.createstream_login_canceled, Toast.LENGTH_LONG).show();
              setResult(RESULT_CANCELED);
              finish();
            }
          }
        });
      }

      // Get the button bar at the bottom for Stream sharing
      mButtonBar = (TableLayout) findViewById(R.id.CancelShareBar);

      // Check and Add friend if we came in with one
      checkForAndAddFriend();

      // Setup public/private checkbox and behavior
      if (mIntentMode == INTENTMODE_MANAGESTREAM) {
        // Disable the public/private selector
        findViewById(R.id.makeStreamPublicLayout).setVisibility(View.GONE);
      } else {
        // Add Public/Private checkbox listener
        CheckBox makeStreamPublic = (CheckBox) findViewById(R.id.makeStreamPublic);
        makeStreamPublic.setOnCheckedChangeListener(mPrivacyChangeListener);
      }

      // Get the list of users for this stream and set their state
      if (mIntentMode == INTENTMODE_MANAGESTREAM) {
        // get the existing list of users
        loadExistingFriends(mCurrentEventID);
      }

      // Starts with the upload grid visible and the stream name focused. Friends then load in the
      // background or from the cache.
      showUploadPhotos();
      loadFriends();
      mStreamNameEdit.requestFocus();
    } // end the else
  } // onCreate

  /**
   * If this activity was started with a friend, check for that and add the friend at init time
   */
  private void checkForAndAddFriend() {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    if (extras != null) {
      FriendInfo info = extras.getParcelable("withFriend");
      if (info != null) { // Passed in with a friend
        info.setSelected(true);
        mEntitizer.addOrRemoveFriend(this, info);
      }
    }
  }

  /**
   * Maps the intent action to a mode. ACTION_SEND and ACTION_SEND_MULTIPLE both map to SHARE; the
   * custom action strings map to the other modes.
   */
  private int determineIntentMode() {
    Intent recvIntent = getIntent();
    if (recvIntent == null)
      return INTENTMODE_INVALID;

    String action = recvIntent.getAction();
    if (StringUtils.isBlank(action)) {
      return INTENTMODE_INVALID;
    } else if (Intent.ACTION_SEND.equals(action)) {
      return INTENTMODE_SHARE;
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      return INTENTMODE_SHARE;
    } else if ("ActionManageStream".equals(action)) {
      return INTENTMODE_MANAGESTREAM;
    } else if ("ActionNewPhoto".equals(action)) {
      return INTENTMODE_NEWPHOTO;
    } else if ("ActionPickExisting".equals(action)) {
      return INTENTMODE_PICKEDEXISTING;
    } else if ("ActionCreateStream".equals(action)) {
      return INTENTMODE_CREATESTREAM;
    }

    return INTENTMODE_INVALID;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Only the sharing modes show the stream picker and the upload grid. CREATESTREAM and
   * MANAGESTREAM do not.
   */
  private final boolean areWeSharingPhotos() {
    return (mIntentMode == INTENTMODE_SHARE || mIntentMode == INTENTMODE_NEWPHOTO || mIntentMode == INTENTMODE_PICKEDEXISTING);
  }

  /**
   * Shows the loading animation while no friend sets are loaded. Sharing modes always stop it,
   * overriding the first check.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // If this fires before the friends info has loaded, start animating
    if (mAllFriendsList == null || mAllFriendsList.size() == 0)
      startLoadingAnimation();
    else
      stopLoadingAnimation();

    // If we are sharing, there is no animation in this activity.
    if (areWeSharingPhotos())
      stopLoadingAnimation();
  }

  /**
   * Rebuilds the unfiltered list from every set in mAllFriendsList and hands the new list to the
   * adapter.
   */
  private void resetFilteredList() {
    mFilteredList.clear();
    mFilteredList = toArrayList(mAllFriendsList);
    mFriendListAdapter.setData(mFilteredList);
  }

  /**
   * Uses the friend sets cached under FriendInfo.class when that cache is non-empty. Otherwise it
   * reads contacts on a new thread.
   */
  private void loadFriends() {
    LongSparseArray<HashSet<FriendInfo>> cachedFriendSets = (LongSparseArray<HashSet<FriendInfo>>) App.getGlobal(FriendInfo.class);
    if (cachedFriendSets != null && cachedFriendSets.size() > 0) {
      // Cached version of the data is available.
      stopLoadingAnimation();
      mAllFriendsList = cachedFriendSets;
      mFilteredList = toArrayList(cachedFriendSets);
      // Fill the data set with now we have this initially loaded
      mFriendListAdapter.setData(mFilteredList);
    } else {
      // If no FriendInfo have been found, spawn a thread to read them all.
      if (cachedFriendSets == null) {
        // Stores an empty array so the global lookup returns non-null from now on.
        App.setGlobal(FriendInfo.class, new LongSparseArray<HashSet<FriendInfo>>());
      }

      new Thread(mGetContactsFriendsThread).start();
    }
  }

  /**
   * Merges Facebook friends into mAllFriendsList by name key. The id, first_name, last_name and
   * picture arrays are read as parallel arrays indexed by position in id.
   */
  private void mergeFacebookFriends(Schema.FriendList friendList) {
    for (int i = 0; i < friendList.data.id.length; ++i) {
      boolean merged = false;
      long key = ContactsAccessor.generateKey(friendList.data.first_name[i], friendList.data.last_name[i]);
      HashSet<FriendInfo> set = mAllFriendsList.get(key);
      if (set == null) {
        set = new HashSet<FriendInfo>();
        mAllFriendsList.put(key, set);
      } else {
        // A same-name entry (case-insensitive) with no picture takes the Facebook picture, and no
        // new entry is added. If every same-name entry already has a picture, or the Facebook
        // picture is blank, a separate Facebook entry is added to the same set.
        for (FriendInfo existingFriend : set) {
          if (existingFriend.getName().equalsIgnoreCase(
              FriendInfo.buildName(friendList.data.first_name[i], friendList.data.last_name[i]).toString())) {
            // If the name matches and we don't have a picture already, merge
            // the picture info.
            if (StringUtils.isBlank(existingFriend.getPicture()) && StringUtils.isNotBlank(friendList.data.picture[i])) {
              existingFriend.setPicture(friendList.data.picture[i]);
              merged = true;
              break;
            }
          }
        }
      }

      // Prevent the same contact from being added twice (this may be an
      // existing contact and want to avoid adding duplicates).
      if (!merged) {
        set.add(new FriendInfo("", friendList.data.first_name[i], friendList.data.last_name[i],
            friendList.data.picture[i], FriendInfo.CONTACTMETHOD_FACEBOOK, friendList.data.id[i]));
      }
    }
  }

  // //////////////////////////////////////
  // //// UI CODE
  // //////////////////////////////////////
  private void startLoadingAnimation() {

  }

  private void stopLoadingAnimation() {

  }

  /**
   * Orders friends by name, ignoring case.
   */
  @Override
  public final int compare(FriendInfo object1, FriendInfo object2) {
    return object1.getName().compareToIgnoreCase(object2.getName());
  }

  private void showAllFriendsList() {
    startLoadingAnimation();
    mUploadPhotosGrid.setVisibility(View.INVISIBLE);
    mFriendList.setVisibility(View.VISIBLE);
  }

  private void showUploadPhotos() {
    stopLoadingAnimation();
    mUploadPhotosGrid.setVisibility(View.VISIBLE);
    mFriendList.setVisibility(View.INVISIBLE);
  }

  /**
   * Hides the button bar while the soft keyboard is up and acts only on a real change.
   */
  @Override
  public void onSoftKeyboardShown(boolean isShowing) {
    if (mKeyboardisShowing != isShowing) {
      mKeyboardisShowing = isShowing;
      mButtonBar.setVisibility(mKeyboardisShowing ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Posted to the UI thread because the adapter must be refreshed there.
   */
  @Override
  public void onFriendRemove() {
    Core.postUiTask(new Runnable() {
      @Override
      public void run() {
        mFriendListAdapter.notifyDataSetInvalidated();
      }
    });
  }

  // //////////////////////////////////////////
  // //// LISTENERS
  // //////////////////////////////////////////
  /**
   * If the checkbox is checked, this is a public event/stream, so change text in add friends edit
   */
  private final CompoundButton.OnCheckedChangeListener mPrivacyChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (isChecked) {
        ((TextView) findViewById(R.id.add_friends_label)).setText(R.string.createstream_share_label);
        mAddFriendEdit.setHint(R.string.share_friends_default_text);
      } else {
        ((TextView) findViewById(R.id.add_friends_label)).setText(R.string.createstream_add_label);
        mAddFriendEdit.setHint(R.string.add_friends_default_text);
      }
    }
  };

  /**
   * The form is cleared before mEvent is set. clearForm() reads isSelectedStreamPublic() from the
   * previous mEvent and then nulls mEvent and resets the ID. Reversing the order would wipe the
   * stream just chosen.
   */
  private final AdapterView.OnItemClickListener mStreamNameOnItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Schema.Event currEvent = mStreamListAdapter.getItem(position);

      // First, reset the form. Then turn stuff off
      clearForm();

      mEvent = currEvent;
      mSelectedExistingStream = true;
      mCurrentEventID = mEvent.eventid;

      // Disable the EditText
      setEditTextDisabled(mStreamNameEdit, mEvent.name);
      // Add the X to Clear
      mClearStreamButton.setVisibility(View.VISIBLE);

      // Set the stream to non-public
      mEntitizer.clearFriends();
      CheckBox makeStreamPublic = (CheckBox) findViewById(R.id.makeStreamPublic);
      makeStreamPublic.setChecked(false);
      // hide the public/private checkbox
      findViewById(R.id.makeStreamPublicLayout).setVisibility(View.GONE);

      // If this is a private stream, enable adding friends to it
      if (mEvent.isPersonalStream()) {
        setEditTextEnabled(mAddFriendEdit);
        loadExistingFriends(mCurrentEventID);
      } else if (mEvent.isPublicStream()) {
        setEditTextDisabled(mAddFriendEdit, getString(R.string.createstream_publicstream_members));
      }
    }
  };

  private final View.OnClickListener mClearStreamOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // If this is a "New Stream Name", let them edit again by showing edit
      // text
      findViewById(R.id.makeStreamPublicLayout).setVisibility(View.VISIBLE);
      clearForm();
    }
  };

  private final View.OnClickListener mStreamNameOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showUploadPhotos();
    }
  };

  private final View.OnClickListener mAddFriendEditOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      showAllFriendsList();
    }
  };

  private final AdapterView.OnItemClickListener mFriendListOnClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // ensure no duplicates
      if (mFilteredList.size() > position) {
        FriendInfo info = mFriendListAdapter.getItem(position);

        // First strip off beginnning of string
        String name = info.getName();
        // Only the synthetic "invite this contact" entries carry the prefix. These are validated
        // before being added: email for the email method, phone for anything else. A nonzero result
        // from the validator means invalid; the user gets a toast and nothing is added.
        if (name.startsWith(getString(R.string.createstream_invitethiscontact))) {
          // Verify this is a valid thing to add. If not, tell them & return
          if (info.getContactMethod() == FriendInfo.CONTACTMETHOD_EMAIL) {
            if (StrUtils.validateEmail(CreateStreamActivity.this, info.getContactInfo()) != 0) {
              Toast.makeText(
                  CreateStreamActivity.this,
                  getString(R.string.createstream_sorry) + info.getContactInfo()
                      + getString(R.string.createstream_invalid_email), Toast.LENGTH_LONG).show();
              return;
            }
          } else {
            if (StrUtils.validatePhone(CreateStreamActivity.this, info.getContactInfo()) != 0) {
              Toast.makeText(CreateStreamActivity.this,
                  getString(R.string.createstream_sorry) + info.getContactInfo()
                      + getString(R.string.createstream_invalid_phone), Toast.LENGTH_LONG).show();
              return;
            }
          }

          // Valid, continue and clean up the name
          name = StringUtils.remove(name, getString(R.string.createstream_invitethiscontact));
          // Strips the prefix and the surrounding quotes from the stored name. For example, a name
          // of the prefix followed by ` "555 1234"` becomes `555 1234`. The FriendInfo itself is
          // renamed, not a copy.
          name = StringUtils.remove(name, '"');
          name = StringUtils.trim(name);

          info.setName(name);
        }

        // Pass it to the list
        mEntitizer.addOrRemoveFriend(CreateStreamActivity.this, info);
        // Clear the text
        mAddFriendEdit.setText("");
        // Reset the list
        resetFilteredList();
      }
    }
  };

  /**
   * Filters the friend list as the add-friend text changes. Blank input restores the full list.
   * Otherwise the list is rebuilt from mAllFriendsList and an "invite this contact" entry for the
   * raw text is always appended last.
   */
  private final TextWatcher mAddFriendTextWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      // If public stream, no searching is needed
      if (mSelectedExistingStream && isSelectedStreamPublic()) {
        return;
      }

      String fullInput = s.toString().toLowerCase();
      String[] splitInput = fullInput.split(" ");

      if (StringUtils.isBlank(fullInput)) {
        resetFilteredList();
      } else {
        mFilteredList.clear();
        // A friend with both names blank is skipped. Otherwise a friend matches if the contact
        // info starts with the lowercased input. A friend with one name must match that name as a
        // prefix of the whole input. A friend with both names is checked word by word.
        for (int i = 0; i < mAllFriendsList.size(); ++i) {
          HashSet<FriendInfo> set = mAllFriendsList.valueAt(i);
          Iterator<FriendInfo> itr = set.iterator();
          while (itr.hasNext()) {
            FriendInfo friend = itr.next();
            String fn = friend.getFirstName();
            String ln = friend.getLastName();
            if (StringUtils.isBlank(fn) && StringUtils.isBlank(ln))
              continue;
            fn = (fn != null) ? fn.toLowerCase() : "";
            ln = (ln != null) ? ln.toLowerCase() : "";

            // If we find the contact info, add it.
            if (friend.getContactInfo().startsWith(fullInput)) {
              mFilteredList.add(friend);
            } else if (StringUtils.isNotBlank(fn) && StringUtils.isBlank(ln)) {
              if (fn.toLowerCase().startsWith(fullInput)) {
                mFilteredList.add(friend);
              }
            } else if (StringUtils.isBlank(fn) && StringUtils.isNotBlank(ln)) {
              if (ln.toLowerCase().startsWith(fullInput)) {
                mFilteredList.add(friend);
              }
            } else {
              // Every space-separated word must prefix the first or the last name, in any order.
              // For example, "ann le" and "lee ann" both match Ann Lee, but "ann x" does not.
              // Empty words from repeated spaces match every name, because startsWith("") is true.
              boolean foundAll = true;
              for (int j = 0; j < splitInput.length; j++) {
                String curStr = splitInput[j];
                if (!fn.startsWith(curStr) && !ln.startsWith(curStr)) {
                  foundAll = false;
                  break;
                }
              }
              if (foundAll) {
                mFilteredList.add(friend);
              }
            }
          }
        }

        // Add an "Invite this contact"
        String contactInfo = s.toString();
        int contactType;
        if (StrUtils.isPhoneNumber(contactInfo)) {
          contactType = FriendInfo.CONTACTMETHOD_PHONE;
        } else {
          contactType = FriendInfo.CONTACTMETHOD_EMAIL;
        }
        String firstName = StringUtils.substringBefore(contactInfo, "@");
        String name = getString(R.string.createstream_invitethiscontact) + " \"" + contactInfo + "\"";
        mFilteredList.add(new FriendInfo(name, firstName, "", "", contactType, contactInfo));

        if (areWeSharingPhotos()) {
          // Show the Friends List
          showAllFriendsList();
        }

        mFriendListAdapter.setData(mFilteredList);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  };

  /**
   * Requires either a stream name or at least one newly added friend before creating or sharing.
   */
  private final View.OnClickListener mCreateStreamButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Check whether a stream name was entered and whether new friends were
      // added.
      boolean streamNameBlank = StringUtils.isBlank(mStreamNameEdit.getText().toString());
      boolean noFriends = (mEntitizer.getNumNewFriends() == 0);

      // If there is no stream name, and friends haven't been selected, tell
      // the user and return
      if (streamNameBlank && noFriends) {
        Toast.makeText(CreateStreamActivity.this, R.string.stream_name_or_people_required_toast, Toast.LENGTH_LONG)
            .show();
        return;
      }

      CreateStreamTask createStreamTask = new CreateStreamTask();
      createStreamTask.execute();
    }
  };

  private final View.OnClickListener mCancelButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      setResult(RESULT_CANCELED);
      finish();
    }
  };

  private final View.OnFocusChangeListener mStreamNameOnFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
        showUploadPhotos();
      }
    }
  };

  private final View.OnFocusChangeListener mFriendNameOnFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
        showAllFriendsList();
      } else {
        ViewUtils.hideSoftKeyboard(CreateStreamActivity.this, v);
      }
    }
  };

  // //////////////////////////////////////////
  // //// HELPER METHODS
  // //////////////////////////////////////////
  private final boolean isSelectedStreamPublic() {
    return mEvent != null && mEvent.isPublicStream();
  }

  /**
   * A disabled field also loses focus, so it cannot be edited by touch or key.
   */
  private void setEditTextDisabled(EditText view, String value) {
    view.setEnabled(false);
    view.setFocusable(false);
    view.setText(value);
  }

  /**
   * Re-enabling restores touch focus and clears the text.
   */
  private void setEditTextEnabled(EditText view) {
    view.setEnabled(true);
    view.setFocusableInTouchMode(true);
    // clear out the text
    view.setText("");
  }

  /**
   * Clears the entitizer, then fetches the stream's current members from the server on the worker
   * thread and adds them on the UI thread. A null or empty response leaves the entitizer empty.
   */
  private void loadExistingFriends(final long eventID) {
    // Clear the current friend list
    mEntitizer.clearFriends();
    // Get the existing list of users
    Core.getWorkerThreadHandler().post(new Runnable() {
      @Override
      public void run() {

        final Schema.SharedEventUsersRsp users = LiveShareServerAdapter.getSharedEventUsers(CreateStreamActivity.this, eventID);
        if (users == null || users.total == 0 || users.sharedeventusers.targetuser == null
            || users.sharedeventusers.targetuser.length == 0) {
          return;
        }

        // The views and the friend map belong to the UI thread.
        Core.postUiTask(new Runnable() {
          @Override
          public void run() {
            for (Schema.SharedEventUsersRsp.SharedEventUsersList.TargetUser eventuser : users.sharedeventusers.targetuser) {
              // A member with both names null cannot produce a name key and is skipped.
              if (eventuser.firstname == null && eventuser.lastname == null) {
                continue;
              }

              // Find the matching FriendInfo in mAllFriendsList
              boolean foundFriend = false;
              // A member is matched to a known contact by name key, then by the contact data matching
              // that contact's method: email, phone or Facebook id. The first match
              // gets the member's user id and stops the search.
              HashSet<FriendInfo> set = mAllFriendsList.get(ContactsAccessor.generateKey(
                  eventuser.firstname, eventuser.lastname));
              if (set != null) {
                Iterator<FriendInfo> itr = set.iterator();
                while (itr.hasNext()) {
                  FriendInfo friend = itr.next();
                  String contactData = null;
                  switch (friend.getContactMethod()) {
                  case FriendInfo.CONTACTMETHOD_EMAIL:
                    contactData = eventuser.email;
                    break;
                  case FriendInfo.CONTACTMETHOD_PHONE:
                    contactData = eventuser.phone;
                    break;
                  case FriendInfo.CONTACTMETHOD_FACEBOOK:
                    contactData = eventuser.facebookid;
                    break;
                  }
                  if (friend.getContactInfo().equals(contactData)) {
                    friend.setUserId(eventuser.userid);
                    mEntitizer.addExistingFriend(CreateStreamActivity.this, friend);
                    foundFriend = true;
                    break;
                  }
                }
                if (foundFriend) {
                  continue;
                }
              }
              // Create a new friend
              FriendInfo friend = null;
              // For a member with no matching contact, a new entry is built from the first non-blank
              // of email, phone and Facebook id, in that order. A member with none of these is not
              // added.
              if (StringUtils.isNotBlank(eventuser.email)) {
                friend = new FriendInfo(null, eventuser.firstname, eventuser.lastname, eventuser.imageurl,
                    FriendInfo.CONTACTMETHOD_EMAIL, eventuser.email);
              } else if (StringUtils.isNotBlank(eventuser.phone)) {
                friend = new FriendInfo(null, eventuser.firstname, eventuser.lastname, eventuser.imageurl,
                    FriendInfo.CONTACTMETHOD_PHONE, eventuser.phone);
              } else if (StringUtils.isNotBlank(eventuser.facebookid)) {
                friend = new FriendInfo(null, eventuser.firstname, eventuser.lastname, eventuser.imageurl,
                    FriendInfo.CONTACTMETHOD_FACEBOOK, eventuser.facebookid);
              }
              if (friend != null) {
                friend.setUserId(String.valueOf(eventuser.userid));
                mEntitizer.addExistingFriend(CreateStreamActivity.this, friend);
              }
            }
          }
        });
      }
    });
  }

  /**
   * Reads the device contacts off the main thread, then applies the result on the main thread.
   * Each set is re-keyed by the key of its first friend, and empty sets are dropped. The displayed
   * list is then rebuilt from the merged map.
   */
  private final Runnable mGetContactsFriendsThread = new Runnable() {
    @Override
    public void run() {
      final LongSparseArray<HashSet<FriendInfo>> friendSets = ContactsAccessor.getFriendsFromContacts(getContentResolver());
      Core.getMainThreadHandler().post(new Runnable() {
        @Override
        public void run() {
          for (int i = 0; i < friendSets.size(); ++i) {
            HashSet<FriendInfo> set = friendSets.valueAt(i);
            Iterator<FriendInfo> itr = set.iterator();
            if (itr.hasNext()) {
              FriendInfo friend = itr.next();
              long key = ContactsAccessor.generateKey(friend);
              mAllFriendsList.put(key, set);
            }
          }

          mFilteredList = toArrayList(mAllFriendsList);
          // Fill the data set with now we have this initially loaded
          mFriendListAdapter.setData(mFilteredList);
          stopLoadingAnimation();
        }
      });
    }
  };

  /**
   * Flattens the sets in index order. Order within each set follows HashSet iteration, so it is
   * unspecified.
   */
  private ArrayList<FriendInfo> toArrayList(LongSparseArray<HashSet<FriendInfo>> friendSets) {
    ArrayList<FriendInfo> friends = new ArrayList<FriendInfo>();
    int contactsSize = friendSets.size();
    for (int i = 0; i < contactsSize; ++i) {
      HashSet<FriendInfo> set = friendSets.valueAt(i);
      Iterator<FriendInfo> itr = set.iterator();
      while (itr.hasNext()) {
        FriendInfo friend = itr.next();
        friends.add(friend);
      }
    }
    return friends;
  }

  /**
   * Fetches Facebook friends only for session type 0. On failure it shows the server's error type
   * if present, otherwise a default error.
   */
  private final Runnable mGetFacebookFriendsThread = new Runnable() {
    @Override
    public void run() {
      if (SessionManager.getSessionType() != SessionManager.SESSIONTYPE_FACEBOOK) {
        return;
      }

      final Schema.FriendList friendList = LiveShareServerAdapter.getFriendsList(CreateStreamActivity.this);

      // Send the result to the UI thread to be processed
      Core.getMainThreadHandler().post(new Runnable() {
        @Override
        public void run() {
          if (friendList == null || friendList.data == null || friendList.data.id == null
              || friendList.data.id.length <= 0) {
            if (friendList == null || friendList.error == null || !StringUtils.isNotBlank(friendList.error.type)) {
              Toast.makeText(CreateStreamActivity.this, R.string.login_fb_default_error, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(CreateStreamActivity.this, friendList.error.type, Toast.LENGTH_LONG).show();
            }
            return;
          }

          // Got valid Facebook friend data, so merge it in, then refresh
          // the adapter
          mergeFacebookFriends(friendList);
          mFilteredList = toArrayList(mAllFriendsList);
          // Fill the data set with now we have this initially loaded
          mFriendListAdapter.setData(mFilteredList);
          stopLoadingAnimation();
        }
      });
    }
  };

  /**
   * isSelectedStreamPublic() must be read before mEvent is nulled below. The add-friend field is
   * re-enabled only when the stream being cleared was public, because only that case disabled it.
   */
  private void clearForm() {

    setEditTextEnabled(mStreamNameEdit);
    if (isSelectedStreamPublic())
      setEditTextEnabled(mAddFriendEdit);

    mEntitizer.clearFriends();

    mEvent = null;
    mSelectedExistingStream = false;
    mCurrentEventID = 0;

    // Remove the X to Clear
    mClearStreamButton.setVisibility(View.INVISIBLE);
  }

  // //////////////////////////////////////////
  // //// SUBCLASS DECLARATIONS
  // //////////////////////////////////////////
  private class CreateStreamTask extends AsyncTask<Void, Void, Long> {
    private final static int ERROR_CODES = 0;
    private final static int ERROR_LOGIN_REQUIRED = -1;
    private final static int ERROR_GENERAL = 0;

    String mExecuteText = "";
    String mPostExecuteText = "";
    String mStreamName = "";
    String mSmsInviteString;

    @Override
    protected void onPreExecute() {
      setupDisplayText();

      // Display a progress dialog
      showProgress(mExecuteText);
    }

    @Override
    protected Long doInBackground(Void... params) {
      // if we're sharing the photos, get the list of UploadImages
      if (areWeSharingPhotos())
        mUploadList = mUploadPhotosAdapter.getUploadList();
      mStreamName = mStreamNameEdit.getText().toString();
      if (StringUtils.isBlank(mStreamName))
        mStreamName = mEntitizer.generateStreamName(CreateStreamActivity.this);

      ArrayList<FriendInfo> addedFriends = mEntitizer.getAddedFriends();
      // Creates the event, or uses the existing one if mSelectedExistingStream is set
      Long eventid = Core.getLiveshareService().createEvent(CreateStreamActivity.this, mStreamName, addedFriends,
          mUploadList, mSelectedExistingStream, mCurrentEventID,
          ((CheckBox)findViewById(R.id.makeStreamPublic)).isChecked());

      // Now send invitations
      mSmsInviteString = sendInvitations(eventid);

      return eventid;
    }

    @Override
    protected void onPostExecute(Long eventid) {
      hideProgress();

      if (eventid <= 0) {
        if (eventid == ERROR_GENERAL) {
          Toast.makeText(CreateStreamActivity.this, R.string.createstream_general_error, Toast.LENGTH_LONG).show();
        } else if (eventid == ERROR_LOGIN_REQUIRED) {
          switch (mIntentMode) {
          case INTENTMODE_PICKEDEXISTING:
          case INTENTMODE_NEWPHOTO:
          case INTENTMODE_SHARE:
            Toast.makeText(CreateStreamActivity.this, R.string.createstream_loginrequired_share_error,
                Toast.LENGTH_LONG).show();
            break;
          case INTENTMODE_CREATESTREAM:
            Toast.makeText(CreateStreamActivity.this, R.string.createstream_loginrequired_create_error,
                Toast.LENGTH_LONG).show();
            break;
          case INTENTMODE_MANAGESTREAM:
            Toast.makeText(CreateStreamActivity.this, R.string.createstream_loginrequired_modify_error,
                Toast.LENGTH_LONG).show();
            break;
          }
        }
        setResult(RESULT_CANCELED);
      } else {
        boolean createdPublicStream = ((CheckBox) findViewById(R.id.makeStreamPublic)).isChecked();
        // Display the toast to show we've completed successfully.
        if (createdPublicStream) {
          Toast.makeText(CreateStreamActivity.this,  R.string.createstream_sharepublicstream_toast, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(CreateStreamActivity.this, mPostExecuteText, Toast.LENGTH_LONG).show();
        }

        // Now SMS Invite
        ArrayList<FriendInfo> friendstoSMSInvite = mEntitizer.getFriendsWithSMS();
        // send the SMS message
        showSMSPopup(friendstoSMSInvite, mSmsInviteString);

        // The new or existing event id goes back to the caller as the "eventid" long extra.
        Intent intent = new Intent().putExtra("eventid", eventid); // return the id
        setResult(RESULT_OK, intent);

        finish();
      }
    }

    /**
     * Sends an event invitation to each added friend that is not notifiable and returns the
     * invitation text for SMS, or null if there is no event.
     */
    private String sendInvitations(long eventid) {
      if (eventid <= 0)
        return null;

      HashMap<String, FriendInfo> friendstoInvite = mEntitizer.getIdToFriendMapping();
      // Get string of userids, and get info
      String userids = StringUtils.join(friendstoInvite.keySet(), ',');
      if (userids.length() > 0) {
        Schema.UserInfo info = LiveShareServerAdapter.getUserInfo(CreateStreamActivity.this, userids);
        if (info != null && info.user != null) {
          for (Schema.User currUser : info.user) {
            // Notifiable users are not sent an invitation here
            if (currUser.notifiable) {
              friendstoInvite.remove(String.valueOf(currUser.userid));
            }
          }
        }
      }

      return LiveShareServerAdapter.sendEventInvitation(CreateStreamActivity.this, eventid, friendstoInvite.values());
    }

    /**
     * Chooses progress and result text: update for a managed stream, share for another existing
     * stream, create otherwise.
     */
    private final void setupDisplayText() {
      if (mSelectedExistingStream) {
        if (mIntentMode == INTENTMODE_MANAGESTREAM) {
          mExecuteText = getString(R.string.createstream_updating);
          mPostExecuteText = getString(R.string.createstream_updated);
        } else {
          mExecuteText = getString(R.string.createstream_sharing);
          mPostExecuteText = getString(R.string.createstream_shared);
        }
      } else {
        mExecuteText = getString(R.string.createstream_creating);
        mPostExecuteText = getString(R.string.createstream_created);
      }
    }

    // send an sms message to the friends in the list
    private void showSMSPopup(ArrayList<FriendInfo> friends, String smsInviteString) {
      // Get a semicolon separated list of phone numbers
      StringBuilder phoneNumbers = new StringBuilder();
      Iterator<FriendInfo> itr = friends.iterator();
      while (itr.hasNext()) {
        FriendInfo friend = itr.next();
        if (phoneNumbers.length() > 0) {
          phoneNumbers.append(";");
        }
        phoneNumbers.append(friend.getContactInfo());
      }

      if (phoneNumbers.length() == 0)
        return;

      Uri uri = Uri.fromParts("sms", phoneNumbers.toString(), null);
      Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
      // Falls back to a locally built message when the server returned no invitation text.
      smsIntent.putExtra("sms_body", (StringUtils.isNotBlank(smsInviteString)) ? smsInviteString : formatSmsMessage());

      startActivity(smsIntent);
    }

    /**
     * Produces the shared-text string, the stream name in quotes, then the check-it-out string,
     * e.g. `<shared> "Beach Trip" <check it out>`.
     */
    private final String formatSmsMessage() {
      final String iHaveShared = getString(R.string.invitefriends_ihaveshared);
      final String checkItOutAt = getString(R.string.invitefriends_withyou_checkitout);

      return iHaveShared + " \"" + mStreamName + "\" " + checkItOutAt;
    }
  }
}
