/*
 * Sign-up form. On tap, it checks email, phone and password locally, then creates the account on a
 * background thread. If the server returns a valid session, it uploads any chosen profile picture.
 * The outcome is posted to the main thread: success sets RESULT_OK and finishes, and failure shows
 * the server's error text or a default message. A chosen picture's URI is kept in mPendingPicUri
 * and decoded on the worker handler for the preview. The sign-up listener is removed when tapped
 * and reinstalled only by setErrorMessage, so just one request can be in flight.
 */
package com.velrerio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.activity.shared.PhotoUtils;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.media.LocalDataSource;
import com.velrerio.media.MediaItem;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.utils.StrUtils;
import com.velrerio.utils.ViewUtils;
import com.velrerio.views.LinearLayoutThatDetectsSoftKeyboard;

import org.apache.commons.lang.StringUtils;

public class SignUpActivity extends LiveShareActivity implements LinearLayoutThatDetectsSoftKeyboard.Listener {
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mPassword;
	private EditText mEmail;
	private EditText mPhone;
	private TextView mErrorDescription;
	/**
	 * URI string from the picture chooser result; the preview loader and the upload both read it,
	 * and only a successful upload clears it.
	 */
	private String mPendingPicUri;
	private TableLayout mButtonBar;
	/**
	 * Last keyboard state reported by the layout, used to ignore repeated reports of the same
	 * state.
	 */
	private boolean mKeyboardisShowing = false;
	
	/**
	 * Opened in a browser by the terms link; mPpUri below is used by the privacy link.
	 */
	private static Uri mTosUri = Uri.parse("http://www.vendor.example/legal/terms/");
	private static Uri mPpUri = Uri.parse("http://www.vendor.example/legal/privacy/");
	
	@Override
	public int getBreadcrumbResource() {
		return R.drawable.title_signup;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		// TODO: handle saveInstanceState
		setContentView(R.layout.signup_screen);
		mFirstName = (EditText) findViewById(R.id.signup_firstname);
		mLastName = (EditText) findViewById(R.id.signup_lastname);
		mPassword = (EditText) findViewById(R.id.signup_password);
		mEmail = (EditText) findViewById(R.id.signup_email);
		mPhone = (EditText) findViewById(R.id.signup_phone);
		mErrorDescription = (TextView) findViewById(R.id.signup_errormessage);
		mButtonBar = (TableLayout) findViewById(R.id.signup_buttons_row);
		LinearLayoutThatDetectsSoftKeyboard llk = (LinearLayoutThatDetectsSoftKeyboard) findViewById(R.id.main);
		// This activity now receives onSoftKeyboardShown callbacks from the root layout.
		llk.setListener(this);
		
		// Make sure the password box shows its characters properly.
		ViewUtils.fixPasswordBoxFont(mPassword);
		
		setupEventListeners();
	}

	private void setupEventListeners() {
		Button left = (Button) findViewById(R.id.signup_leftbutton);
		left.setOnClickListener(mCancelOnClickListener);
		Button right = (Button) findViewById(R.id.signup_rightbutton);
		right.setOnClickListener(mSignUpOnClickListener);
		
		ImageButton changeProfile = (ImageButton) findViewById(R.id.signup_changeprofileimage);
		changeProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoUtils.startPictureChooser(SignUpActivity.this);
			}
		});
		
		findViewById(R.id.signup_link_tos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.startWebBrowserActivity(SignUpActivity.this, mTosUri);
			}
		});
		
		findViewById(R.id.signup_link_pp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.startWebBrowserActivity(SignUpActivity.this, mPpUri);
			}
		});
		
		findViewById(R.id.signup_gobacktologin).setOnClickListener(mCancelOnClickListener);
		
		findViewById(R.id.signup_loginwithfacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result code 3 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
				// can tell this exit apart from the others.
				setResult(3);
				finish();
			}
		});
	}

	/**
	 * Runs on the worker handler. If decoding returns null, the preview stays unchanged and no
	 * message is shown.
	 */
	private final Runnable mLoadImage = new Runnable() {
		@Override
		public void run() {
			MediaItem imageItem = LocalDataSource
					.createMediaItemFromUri(SignUpActivity.this, Uri.parse(mPendingPicUri), 0);			
			final Bitmap bitmap = PhotoUtils.getBitmapFromPath(imageItem.mFilePath, 1024);
			if (null != bitmap) {
				// The ImageView is only touched on the main thread.
				Core.getMainThreadHandler().post(new Runnable() {				
					@Override
					public void run() {
						ImageView pic = ((ImageView) findViewById(R.id.signup_profileimage));
						pic.setImageBitmap(bitmap);
					}
				});
			}
		}
	};

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request codes 3 and 4 with RESULT_OK are passed to PhotoUtils.handleResult.
		if (resultCode == RESULT_OK
				&& (requestCode == 3 || requestCode == 4)) {
			mPendingPicUri = PhotoUtils.handleResult(this, requestCode, resultCode, data);
			// A null URI means no preview and no upload; the user sees a failure toast instead.
			if (null != mPendingPicUri) {
				Core.getWorkerThreadHandler().post(mLoadImage);
			} else {
				// TODO failed for some reason
				Toast.makeText(this, R.string.signup_profilepicfailed, Toast.LENGTH_LONG).show();
			}
		}
	}

	private final View.OnClickListener mSignUpOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Removing the listener makes further taps do nothing until setErrorMessage reinstalls
			// it.
			v.setOnClickListener(null);

			final String firstname = mFirstName.getText().toString();
			final String lastname = mLastName.getText().toString();
			final String password = mPassword.getText().toString();
			final String email = mEmail.getText().toString();
			final String phone = mPhone.getText().toString();

			// Form sanity checking...

			int errorResID = validateForm(firstname, lastname, password, email, phone);
			// A nonzero resource id is the first failing check, and setErrorMessage also
			// re-enables the button.
			if (errorResID != 0) {
				setErrorMessage(errorResID);
			} else {
				// Progress is shown only when local validation passed; the main-thread task below
				// hides it.
				showProgress();
				// The account request runs on its own new thread, not on the worker handler used
				// for the preview.
				new Thread(new Runnable() {
					@Override
					public void run() {

						// Attempt creation of the new user on the server.
						final Schema.InternalSessionObject iso = LiveShareServerAdapter.createUser(SignUpActivity.this,
								firstname, lastname, password, email, phone);

						// Upload the profile pic, if present.
						if (mPendingPicUri != null) {
							// The picture is uploaded only when account creation returned a valid
							// session; only then is the pending URI cleared, so a retry still has it.
							if (Schema.InternalSessionObject.isValidSession(iso)) {
								MediaItem imageItem = LocalDataSource.createMediaItemFromUri(SignUpActivity.this,
										Uri.parse(mPendingPicUri), 0);
								// Reads the bytes from the file path resolved from the URI.
								byte[] bitmapAsBytes = PhotoUtils.getBitmapByteArray(imageItem.mFilePath);
								// Whether sign-up succeeded is decided only by iso, whatever this
								// upload returns.
								LiveShareServerAdapter.uploadProfilePic(SignUpActivity.this, bitmapAsBytes);
								
								// Clear the memory.
								mPendingPicUri = null;
							}
						}

						// Update UI.
						Core.getMainThreadHandler().post(new Runnable() {
							@Override
							public void run() {
								// Progress is hidden before either outcome is handled.
								hideProgress();
								if (Schema.InternalSessionObject.isValidSession(iso)) {
									setResult(RESULT_OK);
									Toast.makeText(SignUpActivity.this, R.string.signup_checkemailtoverify, Toast.LENGTH_LONG).show();
									finish();
								} else {
									// Prefers the server's description when it is non-blank; a
									// null iso or blank text falls back to the default message.
									if (iso != null && StringUtils.isNotBlank(iso.error_description)) {
										setErrorMessage(iso.error_description);
									} else {
										setErrorMessage(R.string.signup_default_error);
									}
								}
							}
						});
					}
				}).start();
			}
		}
	};

	private final View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Used by both the cancel button and the go-back-to-login link.
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private void resetErrorMessage() {
		// Called only when every check in validateForm passes.
		mErrorDescription.setText("");
	}

	private void setErrorMessage(int resID) {
		// Goes through the CharSequence overload, so a resource-id error re-enables the button
		// too.
		setErrorMessage(getString(resID));
	}

	/**
	 * Every call reinstalls the sign-up listener; the reset after validation passes does not, so
	 * taps are ignored until the server answers.
	 */
	private void setErrorMessage(CharSequence errorMessage) {
		mErrorDescription.setText(errorMessage);
		// re-enable Sign up button
		findViewById(R.id.signup_rightbutton).setOnClickListener(mSignUpOnClickListener);
	}

	/**
	 * Checks email, then phone, then password, and stops at the first failure, showing the
	 * keyboard for that field. For example, a bad email and a bad password return only the email
	 * error. It returns 0 when all checks pass.
	 */
	private int validateForm(String firstname, String lastname, String password, String email, String phone) {
		int errorResult = 0;
		int errorResID = StrUtils.validateEmail(this, email);
		if (errorResID != 0) {
			errorResult = errorResID;
			ViewUtils.showSoftKeyboard(this, mEmail);
		} else {
			errorResID = StrUtils.validatePhone(this, phone, false);
			if (errorResID != 0) {
				errorResult = errorResID;
				ViewUtils.showSoftKeyboard(this, mPhone);
			} else {
				errorResID = StrUtils.validatePassword(this, password);
				if (errorResID != 0) {
					errorResult = errorResID;
					ViewUtils.showSoftKeyboard(this, mPassword);
				} else {
					// Clears any earlier error once everything passes.
					resetErrorMessage();
				}
			}
		}

		return errorResult;
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		// Only react when the keyboard state actually changes
		if (mKeyboardisShowing != isShowing) {
			mKeyboardisShowing = isShowing;
			// The button bar is hidden while the keyboard is up and shown again when it closes.
			mButtonBar.setVisibility(mKeyboardisShowing ? View.GONE : View.VISIBLE);
		}
	}
}
