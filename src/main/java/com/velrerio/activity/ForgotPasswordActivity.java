/*
 * Screen that takes an email or phone number, validates it locally and sends a password-reset
 * request off the main thread. A Send click runs validateForm; a nonzero result is shown as error
 * text, otherwise SendForgotPasswordTask starts. The task shows progress, calls the server, then
 * either toasts and closes the screen or shows a generic error.
 */
package com.velrerio.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.utils.StrUtils;
import com.velrerio.utils.ViewUtils;

public class ForgotPasswordActivity extends LiveShareActivity {

    /**
     * The only place errors appear; an empty string clears it.
     */
    private TextView mErrorDescription = null;
    private EditText mEmailOrPhone;

    private View.OnClickListener mCancelButtonOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mSendButtonOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            String data = mEmailOrPhone.getText().toString();

            // Validate
            int errorResID = validateForm(data);
            // validateForm returns 0 for valid input, otherwise the string resource ID of the
            // message to show.
            if (errorResID != 0) {
                // An error occured
                setErrorMessage(errorResID);
            } else {
                // Everything went ok, so start the SendForgotPasswordTask
                new SendForgotPasswordTask().execute(data);
            }
        }
    };

    @Override
    public int getBreadcrumbResource() {
        return R.drawable.title_forgotpassword;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.forgotpassword);

        mEmailOrPhone = (EditText) this.findViewById(R.id.ForgotPassword_emailOrPhoneField);

        mErrorDescription = (TextView) findViewById(R.id.ForgotPassword_Error);

        Button sendButton = (Button) findViewById(R.id.SendInstructionsButton);
        sendButton.setOnClickListener(mSendButtonOnClickListener);

        Button cancelButton = (Button) findViewById(R.id.CancelButton);
        cancelButton.setOnClickListener(mCancelButtonOnClickListener);
    }

    /**
     * Invalid input reopens the soft keyboard on the field so it can be corrected; valid input
     * clears any earlier message before the request starts.
     */
    private int validateForm(String emailOrPhone) {
        int errorResID = StrUtils.validateEmailorPhone(this, emailOrPhone);
        if (errorResID != 0) {
            ViewUtils.showSoftKeyboard(this, mEmailOrPhone);
        } else {
            // Validated and correct, reset any Error messages
            resetErrorMessage();
        }
        return errorResID;
    }

    private void resetErrorMessage() {
        setErrorMessage("");
    }

    private void setErrorMessage(int resID) {
        setErrorMessage(getString(resID));
    }

    private void setErrorMessage(CharSequence errorMessage) {
        mErrorDescription.setText(errorMessage);
    }

    private class SendForgotPasswordTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Kept so onPostExecute can append the address to the toast, for example the sent-to text
         * followed by a space and the typed value.
         */
        private String mData;

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Boolean doInBackground(String... data) {
            // Only the first argument is used.
            mData = data[0];
            return LiveShareServerAdapter.sendForgotPassword(ForgotPasswordActivity.this, mData);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the screen stays open so the user can retry, and the server error
            // replaces any earlier message.
            if (success) {
                String toast = getString(R.string.forgotpassword_sent_to_toast) + " " + mData;
                Toast.makeText(ForgotPasswordActivity.this, toast, Toast.LENGTH_LONG).show();
                finish();
            } else {
                setErrorMessage(R.string.forgotpassword_unknownerror_emailorphone);
            }
            // Runs on both paths, so progress is hidden whether or not the screen is closing.
            hideProgress();
        }
    }
}
