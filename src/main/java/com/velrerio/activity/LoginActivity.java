/*
 * Signs the user in with an email or phone and a password, or hands off to Facebook login, sign-up
 * or password recovery, and reports RESULT_OK or RESULT_CANCELED to the caller. The login button
 * validates the form, then authenticates on a new thread and posts the outcome back through the
 * main-thread handler before touching any view. An optional "threadName" extra names a Thread
 * stored in App globals that is notified when this screen is destroyed, waking a thread waiting on
 * that object. onResume sends a first-time user to sign-up once per instance.
 */
package com.velrerio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.activity.shared.BreadcrumbBar;
import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.Schema;
import com.velrerio.utils.StrUtils;
import com.velrerio.utils.ViewUtils;

import org.apache.commons.lang.StringUtils;

public class LoginActivity extends LiveShareActivity {
	private static final String TAG = "LoginActivity";

	/**
	 * Key into App globals for the thread to wake in onDestroy; null or blank when the launcher
	 * supplied none.
	 */
	private String mThreadName;

	private Thread mThread;

	private EditText mEmailOrPhone;
	private EditText mPassword;
	private TextView mErrorDescription;
	/**
	 * Ensures sign-up is launched automatically only once per instance; it is not saved, so a
	 * recreated activity starts with it true again.
	 */
	private boolean mSignupTheVirgin = true;

	private final View.OnClickListener mLoginOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			final String emailOrPhone = ((EditText) findViewById(R.id.LoginID))
					.getText().toString();
			final String password = ((EditText) findViewById(R.id.LoginPassword))
					.getText().toString();
			// A nonzero string resource id means a field failed; the error is shown and no network
			// call is made.
			final int errorResID = validateForm(emailOrPhone, password);
			if (errorResID != 0) {
				setErrorMessage(errorResID);
				return;
			}
			showProgress();

			// Authentication runs off the main thread; every view change afterwards is posted to
			// the main-thread handler.
			Runnable r = new Runnable() {
				public void run() {
					final Schema.InternalSessionObject iso = LiveShareServerAdapter
							.authenticateISWithLiveshare(LoginActivity.this,
									emailOrPhone, password);
					// Logs only whether a token came back, never its value.
					Log
							.d(
									TAG,
									"Access Token is "
											+ (iso != null && iso.access_token != null ? "present"
													: "null"));
					Core.getMainThreadHandler().post(new Runnable() {
						public void run() {
							hideProgress();
							if (Schema.InternalSessionObject
									.isValidSession(iso)) {
								setResult(Activity.RESULT_OK);
								finish();
							} else {
								// The server's error_description is shown when it has any
								// non-blank text; otherwise the generic login error is used.
								if (iso != null
										&& StringUtils
												.isNotBlank(iso.error_description)) {
									setErrorMessage(iso.error_description);
								} else {
									setErrorMessage(R.string.login_default_error);
								}
							}
						}
					});
				}
			};
			new Thread(r).start();
		}
	};

	private final View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};

	private final View.OnClickListener mFBLoginOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			getFacebookLogin().login(LoginActivity.this);
		}
	};

	private final View.OnClickListener mSignUpLinkOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			ActivityLauncher.startSignUpActivity(LoginActivity.this);
		}
	};

	private final View.OnClickListener mForgotPasswordLinkOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			ActivityLauncher.startForgotPasswordActivity(LoginActivity.this);
		}
	};

	@Override
	public int getBreadcrumbResource() {
		return R.drawable.title_login;
	}

	@Override
	public int getBreadcrumbType() {
		// A valid session makes this screen an ephemeral breadcrumb; otherwise it is a normal one.
		return (SessionManager.isSessionValid()) ? BreadcrumbBar.BREADCRUMB_EPHEMERAL : BreadcrumbBar.BREADCRUMB_NORMAL;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.login_screen);
		Intent i = getIntent();
		mThreadName = i.getStringExtra("threadName");
		if (StringUtils.isNotBlank(mThreadName)) {
			mThread = (Thread) App.getGlobal(mThreadName);
		}

		mEmailOrPhone = (EditText) findViewById(R.id.LoginID);
		mPassword = (EditText) findViewById(R.id.LoginPassword);
		ViewUtils.fixPasswordBoxFont(mPassword);
		// Pressing Done on the keyboard in the password field runs the same path as the login
		// button.
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					mLoginOnClickListener.onClick(v);
					return true;
				}
				return false;
			}
		});
		mErrorDescription = (TextView) findViewById(R.id.LoginErrorDescription);

		findViewById(R.id.LoginWithFacebookButton).setOnClickListener(
				mFBLoginOnClickListener);
		findViewById(R.id.LoginButton).setOnClickListener(mLoginOnClickListener);
		findViewById(R.id.CancelButton).setOnClickListener(
				mCancelOnClickListener);
		findViewById(R.id.LoginSignUpLink).setOnClickListener(
				mSignUpLinkOnClickListener);
		findViewById(R.id.LoginForgotPasswordLink).setOnClickListener(
				mForgotPasswordLinkOnClickListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Core.isVirginUser decides whether sign-up opens before the user can log in.
		if (Core.isVirginUser() && mSignupTheVirgin) {
			ActivityLauncher.startSignUpActivity(LoginActivity.this);
			mSignupTheVirgin = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mThread != null) {
			// notify requires holding the thread object's monitor, which is why it is taken here;
			// without it the call throws IllegalMonitorStateException.
			synchronized (mThread) {
				mThread.notify();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Sign-up screen result
		case 8:
			// Result code 3 from sign-up switches to Facebook login; any other code is passed on
			// to this screen's caller, and only RESULT_OK also closes the screen.
			if (resultCode == 3) {
				getFacebookLogin().login(this);
			} else {
				setResult(resultCode);
				if (resultCode == Activity.RESULT_OK) {
					finish();
				}
			}
			break;

		// Facebook authorization result
		case 32665:
			// The progress message stays shown until onAuthSucceeded or onAuthFailed hides it.
			if (resultCode == Activity.RESULT_OK) {
				showProgress(R.string.facebooklogin_auth_success);
			}
			break;
		}
	}

	@Override
	public void onAuthSucceeded() {
		// Posted to the main-thread handler so finishing and hiding progress run there whichever
		// thread calls this.
		Core.getMainThreadHandler().post(new Runnable() {
			public void run() {
				setResult(Activity.RESULT_OK);
				finish();
				hideProgress();
			}
		});
	}

	@Override
	public void onAuthFailed(String error) {
		Core.getMainThreadHandler().post(new Runnable() {
			public void run() {
				// A failed Facebook login closes the screen as cancelled after a toast, not with
				// an inline error.
				Toast.makeText(LoginActivity.this, R.string.login_default_error,
						Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
				hideProgress();
			}
		});
	}

	// ---------------------------------------------------------------------
	// UTILITY
	// ---------------------------------------------------------------------

	private void resetErrorMessage() {
		setErrorMessage("");
	}

	private void setErrorMessage(int resID) {
		setErrorMessage(getString(resID));
	}

	private void setErrorMessage(CharSequence errorMessage) {
		mErrorDescription.setText(errorMessage);
	}

	/**
	 * Returns the resource id of the first failing check, or 0 when both pass; a bad email or
	 * phone stops before the password is checked. The keyboard is opened on the failing field, and
	 * the shown error is cleared only when the form is valid.
	 */
	private int validateForm(String emailOrPhone, String password) {
		int errorResID = 0;

		// Validate the Form
		errorResID = StrUtils.validateEmailorPhone(this, emailOrPhone);
		if (errorResID != 0) {
			ViewUtils.showSoftKeyboard(this, mEmailOrPhone);
			return errorResID;
		}

		errorResID = StrUtils.validatePassword(this, password);
		if (errorResID != 0) {
			ViewUtils.showSoftKeyboard(this, mPassword);
			return errorResID;
		}

		// Reset the error message
		resetErrorMessage();

		return 0;
	}
}
