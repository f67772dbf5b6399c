/*
 * Shows and edits the signed-in user's account: first and last name, profile picture, and a table
 * of phone, email and Facebook credential rows. On every resume and on data-change callbacks,
 * SetupUITask rebuilds the layout, fetches the profile in the background, and then refills the
 * rows and the form baseline. The submit, remove, link, verify and picture actions each run their
 * own AsyncTask with progress shown. The mIds set is shared between the UI thread and the update
 * task's background thread, and it is guarded by synchronizing on the set. FormStateTracker
 * compares each field with its baseline to show or hide the submit button.
 */
package com.velrerio.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.activity.shared.FacebookLogin;
import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.media.LocalDataSource;
import com.velrerio.media.MediaItem;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.utils.ViewUtils;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Implements the Facebook login listener so that a successful authorization started from the
 * Facebook row continues into LinkFacebookTask.
 */
public class MyAccountActivity extends LiveShareActivity implements FacebookLogin.FacebookLoginListener {

    /**
     * Credentials currently known to the screen, deduplicated by text and type. Its size also
     * gives the insert index for new rows and picks a row's background. UpdateAccountInfoTask
     * reads it off the UI thread, so every write and the snapshot synchronize on the set itself.
     */
    private Set<Identifier> mIds = new HashSet<Identifier>();
    /**
     * Static, so the placeholder is decoded once and reused by every instance whose profile has no
     * picture URL.
     */
    private static Bitmap sDefaultBitmap;
    private EditText mFirstName;
    private EditText mLastName;
    /**
     * Pending verification target of type and text. mVerifyHandler sets it from the tapped view's
     * tag, SendConfirmationTask reads it, and it is cleared after a toast is shown.
     */
    private String mTypeOfIdToVerify;
    private String mIdToVerify;
    /**
     * Created on the first successful setup and kept across later reloads; it stays null until
     * then.
     */
    private FormStateTracker mFormStateTracker;
    /**
     * Facebook account from the last profile load, or null when none is linked. The unlink
     * listener reads it when clicked, not when attached.
     */
    private Schema.UserList.User.Account mFbAccount = null;
    /**
     * True only when the profile has more than one account, so the delete and unlink buttons
     * appear only when another account would remain.
     */
    private boolean mAllowRemovals = false;

    private final View.OnClickListener mSubmitButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The task's onPreExecute collects typed entries into mIds on the UI thread before the
            // upload starts.
            new UpdateAccountInfoTask().execute();
        }
    };

    private final View.OnClickListener mVerifyHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] tag = (String[]) v.getTag();
            mTypeOfIdToVerify = tag[0];
            mIdToVerify = tag[1];
            // Yes sends the confirmation. No leaves the pending target set until the next tap
            // overwrites it.
            ViewUtils.buildAlertDialog(MyAccountActivity.this, R.string.myaccount_verifytitle, R.string.myaccount_verifymessage, R.string.myaccount_verifyyes, mYesHandler, R.string.myaccount_verifyno, mNoHandler);
        }
    };

    private View.OnClickListener mFacebookLinker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The outcome returns through onFacebookLoginSuccess or onFacebookLoginFailure.
            getFacebookLogin().auth(MyAccountActivity.this);
        }
    };

    private final DialogInterface.OnClickListener mYesHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            new SendConfirmationTask().execute();
        }
    };

    private final DialogInterface.OnClickListener mNoHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // do nothing
        }
    };

    private final View.OnClickListener mCancelButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public int getBreadcrumbResource() {
        return R.drawable.title_myaccount;
    }

    // Overrides from session change callback
    @Override
    public void onUserInfoChanged(final int whatChanged) {
        // Posted to the main thread because both branches touch views or start AsyncTasks, which
        // must happen there.
        Core.getMainThreadHandler().post(new Runnable() {
            public void run() {
                // 2: profile picture changed; 1 or 0: profile data changed
                if (whatChanged == SessionManager.USERINFOCHANGED_PICTURE) {
                    loadUserProfilePic();
                } else if (whatChanged == SessionManager.USERINFOCHANGED_DATA_REMOVED || whatChanged == SessionManager.USERINFOCHANGED_DATA_ADDED) {
                    // A full reload: the layout is replaced and every row is rebuilt from a fresh
                    // profile fetch.
                    new SetupUITask().execute();
                }
            }
        });
    }

    @Override
    public void onLogout() {
        // Finishes this screen and opens the splash screen on the main thread once the session has
        // logged out.
        Core.getMainThreadHandler().post(new Runnable() {
            public void run() {
                finish();
                ActivityLauncher.startSplashActivity(MyAccountActivity.this);
            }
        });
    }

    // Overrides
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The field is static, so only the first instance in the process pays for the decode.
        if (sDefaultBitmap == null) {
            sDefaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fb_pic_placeholder);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the whole screen, so text typed but not submitted is replaced by
        // the server values.
        new SetupUITask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // request codes 3 and 4 come from the picture chooser
        if (resultCode == RESULT_OK && ((requestCode == 3) || (requestCode == 4))) {
            // A blank path means the chooser produced nothing usable, and no upload is started.
            String pathToImage = PhotoUtils.handleResult(this, requestCode, resultCode, data);
            if (StringUtils.isNotBlank(pathToImage)) {
                new UpdateProfilePicTask().execute(pathToImage);
            }
        }
    }

    // Inner classes

    private class UpdateAccountInfoTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgress();
            // Must run here on the UI thread because it reads the row views. It marks typed
            // entries dirty in mIds before doInBackground takes its snapshot.
            updateIds();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This call and the credential uploads below decide the returned result, so a failed
            // upload shows the failure toast.
            boolean ret = LiveShareServerAdapter.updateUser(MyAccountActivity.this, mFirstName.getText().toString(), mLastName.getText().toString());

            // in incremental changes, we have to add the credentials
            Set<Identifier> tempSet = null;
            // Copied under the lock so the network calls below do not hold it and UI-thread
            // additions cannot disturb the iteration. The copy shares the same Identifier objects,
            // so clearing dirty affects mIds too.
            synchronized (mIds) {
                tempSet = new HashSet<Identifier>(mIds);
            }
            for (Identifier identifier : tempSet) {
                // Only typed entries are uploaded; credentials loaded from the server were added
                // with dirty false.
                if (identifier.dirty) {
                    boolean success = LiveShareServerAdapter.addCredentials(MyAccountActivity.this, identifier.id, identifier.type);
                    // A failed upload stays dirty and is retried on the next submit.
                    identifier.dirty = !success;
                    // For example, updateUser succeeds but one credential upload fails: ret
                    // becomes false and the failure toast is shown.
                    ret = ret && success;
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Makes the current text the new clean baseline, which also hides the submit
                // button.
                mFormStateTracker.updateToValues();
                Toast.makeText(MyAccountActivity.this, R.string.signup_accountupdated, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MyAccountActivity.this, R.string.signup_updatefailed, Toast.LENGTH_SHORT).show();
            }
            hideProgress();
        }
    }

    private class RemoveAccountTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the server account id from a row's delete or unlink listener, not the
            // credential text.
            return LiveShareServerAdapter.removeAccount(MyAccountActivity.this, params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // The rows are not rebuilt here; they change only when a later SetupUITask runs,
                // from onResume or onUserInfoChanged.
                Toast.makeText(MyAccountActivity.this, R.string.signup_accountupdated, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MyAccountActivity.this, R.string.signup_updatefailed, Toast.LENGTH_SHORT).show();
            }
            hideProgress();
        }
    }

    private class LinkFacebookTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the Facebook access token from onFacebookLoginSuccess, sent as a
            // credential of type "facebook".
            return LiveShareServerAdapter.addCredentials(MyAccountActivity.this, params[0], "facebook");
        }

        @Override
        protected void onPostExecute(Boolean isLinked) {
            if (isLinked) {
                Toast.makeText(MyAccountActivity.this, R.string.signup_accountupdated, Toast.LENGTH_SHORT).show();
                // Redraws the existing Facebook row as linked; for "facebook" addIdentifierField
                // reuses the layout row instead of adding one.
                MyAccountActivity.this.addIdentifierField(null, "facebook", true, false);
            } else {
                Toast.makeText(MyAccountActivity.this, R.string.signup_updatefailed, Toast.LENGTH_SHORT).show();
            }
            hideProgress();
        }
    }

    private class SendConfirmationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean sent = Boolean.valueOf(false);

            // Both parts of the target must be set, so a confirmation cannot go out with a
            // half-filled target.
            if ((mTypeOfIdToVerify != null) && (mIdToVerify != null)) {
                LiveShareServerAdapter.sendConfirmation(MyAccountActivity.this, mTypeOfIdToVerify, mIdToVerify);
                sent = true;
            }
            return sent;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Email gets the email toast and phone the SMS toast. Any other type shows no toast,
            // but the target is still cleared.
            if ((sent.booleanValue()) && (mTypeOfIdToVerify != null) && (mIdToVerify != null)) {
                if (mTypeOfIdToVerify.equals("email")) {
                    Toast.makeText(MyAccountActivity.this, R.string.myaccount_emailsent, Toast.LENGTH_SHORT).show();
                } else if (mTypeOfIdToVerify.equals("phone")) {
                    Toast.makeText(MyAccountActivity.this, R.string.myaccount_smssent, Toast.LENGTH_SHORT).show();
                }
                mTypeOfIdToVerify = null;
                mIdToVerify = null;
            }
        }
    }

    // AsyncTasks
    private class SetupUITask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Replaces the whole view tree, so the old rows are dropped and the name fields and
            // listeners are rebound to fresh views.
            setContentView(R.layout.myaccount);
            getBreadcrumbBar().update();
            mFirstName = (EditText) findViewById(R.id.signup_firstname);
            mLastName = (EditText) findViewById(R.id.signup_lastname);

            setupEventListeners();
            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only success is returned; loadUserInfo and loadUserProfilePic then read the cached
            // profile through the no-argument getUserProfile().
            return SessionManager.getUserProfile(MyAccountActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean getUserProfileResult) {
            if (getUserProfileResult) {
                synchronized (mIds) {
                    // Cleared because the new layout has no credential rows, and mIds.size()
                    // drives both the row insert index and the top background.
                    mIds.clear();
                }
                loadUserInfo();
                loadUserProfilePic();
                // Runs after loadUserInfo so that the tracker's baseline captures the names just
                // filled in.
                setupForm();
            }
            hideProgress();
        }
    }

    private class UpdateProfilePicTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The chooser path is parsed as a Uri. A null item means nothing could be read, and it
            // ends in the failure toast.
            MediaItem item = LocalDataSource.createMediaItemFromUri(MyAccountActivity.this, Uri.parse(params[0]), 0);
            Boolean success = Boolean.valueOf(false);
            if (item == null) {
                success = Boolean.valueOf(false);
            } else {
                // The file behind the media item is read into bytes and uploaded as the new
                // picture.
                byte[] imgData = PhotoUtils.getBitmapByteArray(item.mFilePath);
                success = Boolean.valueOf(LiveShareServerAdapter.uploadProfilePic(MyAccountActivity.this, imgData));
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Toast.makeText(MyAccountActivity.this, R.string.signup_profilepicupdated, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MyAccountActivity.this, R.string.signup_profilepicfailed, Toast.LENGTH_SHORT).show();
            }
            hideProgress();
        }
    }

    /**
     * Equal by text and type, so the set keeps one entry for each credential.
     */
    private class Identifier {
        public String id;
        public String type;
        /**
         * True for an entry typed locally and not yet accepted by the server. The flag is left out
         * of equals and hashCode.
         */
        public Boolean dirty;

        public Identifier(String id, String type, Boolean dirty) {
            this.id = id;
            this.type = type;
            this.dirty = dirty;
        }

        @Override
        public boolean equals(Object o) {
            // Because dirty is ignored, adding an entry equal to one already in the HashSet keeps
            // the existing object and its flag.
            return o instanceof Identifier && id.equals(((Identifier) o).id) && type.equals(((Identifier) o).type);
        }

        @Override
        public int hashCode() {
            // Matches equals. Both id and type must be non-null, which callers ensure by adding
            // only non-blank text.
            return id.hashCode() * 31 + type.hashCode();
        }
    }

    // Private

    private void setupEventListeners() {
        ImageButton logout = (ImageButton) findViewById(R.id.profile_logout_button);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the session callback onLogout finishes this screen and opens the
                // splash screen.
                SessionManager.logout(MyAccountActivity.this);
            }
        });

        TextView changepw = (TextView) findViewById(R.id.signup_changepassword);
        changepw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startChangePasswordActivity(MyAccountActivity.this);
            }
        });

        Button left = (Button) findViewById(R.id.signup_leftbutton);
        left.setOnClickListener(mCancelButton);

        Button right = (Button) findViewById(R.id.signup_rightbutton);
        right.setOnClickListener(mSubmitButton);

        ImageButton camera = (ImageButton) findViewById(R.id.signup_changeprofileimage);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen picture comes back through onActivityResult.
                PhotoUtils.startPictureChooser(MyAccountActivity.this);
            }
        });

        Button newPhone = (Button) findViewById(R.id.signup_addphone);
        newPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds an empty editable row. With no text it is not put in mIds; updateIds picks
                // it up at submit.
                MyAccountActivity.this.addIdentifierField(null, "phone", false, true);
            }
        });

        Button newEmail = (Button) findViewById(R.id.signup_addemail);
        newEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAccountActivity.this.addIdentifierField(null, "email", false, true);
            }
        });

    }

    private void loadUserInfo() {
        // Reads the first user of the profile cached by the fetch in SetupUITask.
        Schema.UserList.User user = SessionManager.getUserProfile().userlist[0];
        mFirstName.setText(user.first_name);
        mLastName.setText(user.last_name);

        ArrayList<Schema.UserList.User.Account> accounts = user.getAccounts();
        // For example, one email plus Facebook is 2 accounts, so removals are allowed; a single
        // email hides every delete button.
        mAllowRemovals = (accounts.size() > 1);
        mFbAccount = null;

        for (final Schema.UserList.User.Account a : accounts) {
            if (a.type.equals("email") || a.type.equals("phone")) {
                // A server state of "confirmed" marks the row verified. Loaded rows pass dirty
                // false, so they show read-only text.
                TableRow row = addIdentifierField(a.identifier, a.type, a.state.equals("confirmed"), false);
                ImageButton delete = (ImageButton) row.findViewById(R.id.identifier_delete);
                delete.setVisibility(mAllowRemovals ? View.VISIBLE : View.GONE);
                delete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Passes the account's server id, which is separate from its identifier
                        // text.
                        removeIdentifier(a.id);
                    }
                });
            } else if (a.type.equals("facebook")) {
                mFbAccount = a;
            }
        }

        // Show the Facebook row right after we've shown the accounts in their initial state.
        TableRow row = addIdentifierField(null, "facebook", mFbAccount != null, false);
        // The Facebook row is shown whether or not Facebook is linked; the unlink action is wired
        // only when an account exists.
        if (mFbAccount != null) {
            // Enable the unlink button.
            ImageButton delete = (ImageButton) row.findViewById(R.id.identifier_unlink_fb);
            delete.setVisibility(mAllowRemovals ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    removeIdentifier(mFbAccount.id);
                }
            });
        }
    }

    private TableRow inflateRowForId(String idText, String credType, boolean confirmed, boolean dirty) {
        TableRow result;
        // The Facebook row is part of the myaccount layout, so it is styled in place and never
        // added to the credential table.
        if (credType.equals("facebook")) {
            // Fetch the row from the layout, as we've already inflated it.
            result = (TableRow) findViewById(R.id.myaccount_linkfacebookrow);
            setRowBackground(result);
        } else {
            // Inflate phone or email rows.
            result = new TableRow(this);
            int resource = R.layout.myaccount_identifier;
            // New entries use the editable layout; server credentials use the read-only one.
            if (dirty) {
                resource = R.layout.myaccount_identifier_entry;
            }
            LayoutInflater.from(this).inflate(resource, result, true);
            setRowBackground(result);
        }
        return result;
    }

    private void setRowBackground(TableRow row) {
        // The first credential row gets the top background. For example, with mIds empty the row
        // is drawn as the top of the section.
        boolean idsEmpty = (mIds.size() == 0);
        row.setBackgroundResource(idsEmpty ? R.drawable.section_bg_top : R.drawable.section_bg_middle);
    }

    private TableRow addIdentifierField(String idText, String credType, boolean confirmed, boolean dirty) {

        TableRow result = inflateRowForId(idText, credType, confirmed, dirty);

        if (credType.equals("facebook")) {
            setupFacebookRow(confirmed, result);
        } else {
            addPhoneOrEmailRow(result, idText, credType, confirmed, dirty);
        }
        return result;
    }

    private void setupFacebookRow(boolean confirmed, TableRow result) {
        TextView accountState = (TextView) result.findViewById(R.id.identifier_state);
        accountState.setText(getString(confirmed ? R.string.myaccount_verified : R.string.myaccount_unverified));
        accountState.setTextColor(getResources().getColor(confirmed ? android.R.color.black : R.color.text_link));
        TextView fbText = (TextView) result.findViewById(R.id.myaccount_facebooktext);
        fbText.setText(getString(confirmed ? R.string.myaccount_facebooklinked : R.string.myaccount_linkfacebook));
        ImageButton delete = (ImageButton) result.findViewById(R.id.identifier_unlink_fb);
        // Unlink is shown only when Facebook is linked and another account would remain.
        delete.setVisibility((confirmed && mAllowRemovals) ? View.VISIBLE : View.GONE);

        // An unlinked row starts Facebook auth on tap. A linked row has its listener and
        // clickability removed, because the row is reused across redraws.
        if (!confirmed) {
            result.setOnClickListener(mFacebookLinker);
        } else {
            result.setClickable(false);
            result.setOnClickListener(null);
        }
    }

    private void addPhoneOrEmailRow(TableRow result, String idText, String credType, boolean confirmed, boolean dirty) {
        EditText text;
        TextView title;
        // Fill in the row's state
        title = (TextView) result.findViewById(R.id.identifier_title);
        boolean isPhone = credType.equals("phone");
        title.setText(getString(isPhone ? R.string.signup_phone : R.string.signup_email));
        TextView accountState = (TextView) result.findViewById(R.id.identifier_state);
        accountState.setText(getString(confirmed ? R.string.myaccount_verified : R.string.myaccount_unverified));

        // Unverified entries are drawn in link color and become tap targets for verification.
        if (!confirmed) {
            LinearLayout verifyArea = (LinearLayout) result.findViewById(R.id.identifier_verifyarea);
            accountState.setTextColor(getResources().getColor(R.color.text_link));

            // Set tag so that we know string the user wants to verify when he clicks it
            verifyArea.setOnClickListener(mVerifyHandler);
            String[] credArray = new String[2];
            credArray[0] = credType;
            credArray[1] = idText;
            verifyArea.setTag(credArray);
        }

        if (dirty) {
            // we're inflating an edittext, so use that
            text = (EditText) result.findViewById(R.id.identifier_text_input);
            text.setText(idText);

            // set the input type based on if this is a phone or email address
            text.setInputType(isPhone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            text.setHint(isPhone ? R.string.signup_phone_hint : R.string.signup_email_hint);
            // The tracker is null during the first load. For rows added later, the field starts
            // empty, so typing in it marks the form dirty and shows submit.
            if (mFormStateTracker != null) {
                mFormStateTracker.addField(text);
            }
        } else {
            // inflating a textview, so use that
            text = null;
            TextView myText = (TextView) result.findViewById(R.id.identifier_text);
            myText.setText(idText);
            if (!confirmed) {
                myText.setOnClickListener(mVerifyHandler);
                String[] credArray = new String[2];
                credArray[0] = credType;
                credArray[1] = idText;
                myText.setTag(credArray);
            }
        }

        TableLayout t = (TableLayout) findViewById(R.id.signup_userinfo_extended);
        // Inserts after the rows already counted in mIds. For example, two loaded emails put a new
        // row at index 2.
        t.addView(result, mIds.size());

        // Blank text, as in a freshly added entry, is not recorded here.
        if (StringUtils.isNotBlank(idText)) {
            addIdentifier(idText, credType, dirty);
        }
    }

    private void addIdentifier(String id, String credType, boolean dirty) {
        synchronized (mIds) {
            mIds.add(new Identifier(id, credType, dirty));
        }
    }

    private void removeIdentifier(String id) {
        new RemoveAccountTask().execute(id);
    }

    private void updateIds() {
        TableLayout t = (TableLayout) findViewById(R.id.signup_userinfo_extended);
        // Walks every row in the table; only editable entry rows have the identifier_text_input
        // field.
        for (int i = 0; i < t.getChildCount(); i++) {
            TableRow r = (TableRow) t.getChildAt(i);
            EditText edit = (EditText) r.findViewById(R.id.identifier_text_input);
            if (edit != null) {
                String text = edit.getText().toString();
                if (!StringUtils.isBlank(text)) {
                    TextView title = (TextView) r.findViewById(R.id.identifier_title);
                    if (title != null) {
                        String cred = null;
                        String titletext = title.getText().toString();

                        // The type is recovered by comparing the row title with the same localized
                        // strings set in addPhoneOrEmailRow.
                        if (titletext.equals(getString(R.string.signup_phone))) {
                            cred = "phone";
                        } else if (titletext.equals(getString(R.string.signup_email))) {
                            cred = "email";
                        }
                        // update our internal account list
                        if (cred != null) {
                            // If equal text and type are already present, the set keeps the old
                            // entry. For example, typing an already loaded email leaves it clean,
                            // and it is not uploaded again.
                            addIdentifier(text, cred, true);
                        }
                    }
                }
            }
        }
    }

    private void loadUserProfilePic() {
        ImageView pic = (ImageView) findViewById(R.id.signup_profileimage);
        String imageUrl = SessionManager.getUserProfile().userlist[0].profile_pic_url_large;
        if (StringUtils.isBlank(imageUrl)) {
            pic.setImageBitmap(sDefaultBitmap);
        } else {
            // For Facebook Graph picture URLs that do not already ask for a size, the large
            // variant is requested.
            if (imageUrl.contains("graph.facebook.com") && !imageUrl.contains("type=large")) {
                imageUrl = imageUrl + "&type=large";
            }
            Core.getImageDecoder().decodeImage(pic, imageUrl);
        }
    }

    private void setupForm() {
        // The tracker is made once; later reloads give it the new fields and reset its baseline to
        // the values now shown.
        if (mFormStateTracker == null) {
            mFormStateTracker = new FormStateTracker();
            mFormStateTracker.addField(mFirstName);
            mFormStateTracker.addField(mLastName);

            // The submit button is shown and enabled only while the form has unsaved changes.
            mFormStateTracker.setUiCallback(new UiCallback() {
                @Override
                void run(boolean dirty) {
                    Button b = (Button) findViewById(R.id.signup_rightbutton);
                    b.setEnabled(dirty);
                    b.setVisibility(dirty ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The reload made new name fields: tracks them in place of the old ones, makes the
            // reloaded values the new clean state and hides the submit button.
            mFormStateTracker.mFormData.clear();
            mFormStateTracker.addField(mFirstName);
            mFormStateTracker.addField(mLastName);
            mFormStateTracker.updateToValues();
        }
    }

    protected class FormStateTracker {
        /**
         * Maps each tracked field to its baseline text and current dirty flag.
         */
        private HashMap<EditText, EditState> mFormData = new HashMap<EditText, EditState>();
        private UiCallback mUiCallback;

        public FormStateTracker() {

        }

        public void setUiCallback(UiCallback callback) {
            mUiCallback = callback;
        }

        public void addField(final EditText field) {
            // The baseline is the field's text at the moment it is added.
            EditState state = new EditState(field.getText().toString());
            mFormData.put(field, state);

            field.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = field.getText().toString();
                    EditState state = mFormData.get(field);
                    boolean dirty = false;
                    // Compared with the baseline, so typing the original text back makes the field
                    // clean again.
                    if (!value.equals(state.clean)) {
                        dirty = true;
                    }
                    // Fires only when this field flips, and passes isDirty() of the whole form,
                    // so submit stays while another field still has unsaved changes.
                    if (dirty != state.dirty) {
                        state.dirty = dirty;
                        // mUiCallback must be set before the user edits; setupForm sets it right
                        // after the first fields are added.
                        mUiCallback.run(isDirty());
                    }
                }
            });
        }

        public void removeField(EditText field) {
            mFormData.remove(field);
        }

        public void removeAllFields() {
            mFormData.clear();
            // After this the tracker has no callback until setUiCallback is called again.
            mUiCallback = null;
            return;
        }

        public void updateToValues() {
            // Set each field to a new clean EditState
            for (Map.Entry<EditText, EditState> e : mFormData.entrySet()) {
                // Put on an existing key only replaces a value, which is not a structural change,
                // so the entry iteration continues.
                mFormData.put(e.getKey(), new EditState(e.getKey().getText().toString()));
            }
            // Call back to UI that everything is clean
            mUiCallback.run(false);
        }

        public boolean isDirty() {
            // True if any tracked field is dirty; an empty map gives false.
            for (Map.Entry<EditText, EditState> e : mFormData.entrySet()) {
                if (e.getValue().dirty) {
                    return true;
                }
            }
            return false;
        }

        private class EditState {
            public boolean dirty;
            public String clean;

            EditState(String cleanText) {
                dirty = false;
                clean = cleanText;
            }
        }
    }

    @Override
    public void onFacebookLoginSuccess() {
        // Token of the Facebook session just authorized, which LinkFacebookTask sends to the
        // server.
        String fb_token = Facebook.getSession().getAccessToken();
        new LinkFacebookTask().execute(fb_token);
    }

    @Override
    public void onFacebookLoginFailure(String msg) {
        // do nothing
    }

    /**
     * Receives whole-form dirtiness from FormStateTracker each time a field flips, and after
     * updateToValues.
     */
    public abstract class UiCallback {
        abstract void run(boolean dirty);
    };

}
