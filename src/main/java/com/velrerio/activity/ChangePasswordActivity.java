/*
 * Collects the current password and a new one typed twice, validates them on the UI thread, then
 * sends the change to the server from the worker thread. Validation stops at the first failing
 * check, shows a short toast and, for most checks, moves focus to the box at fault. The server
 * result comes back through the main thread handler, where progress is hidden and the activity
 * closes only on success.
 */
package com.velrerio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.utils.StrUtils;
import com.velrerio.utils.ViewUtils;

import org.apache.commons.lang.StringUtils;

public class ChangePasswordActivity extends LiveShareActivity {
    @Override
    public int getBreadcrumbResource() {
        return R.drawable.title_changepassword;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.changepassword);

        Button button = (Button) this.findViewById(R.id.changepw_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChangePasswordActivity.this.finish();
            }
        });

        button = (Button) this.findViewById(R.id.changepw_change);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        // Fix the font face of the password boxes.
        ViewUtils.fixPasswordBoxFont(this, R.id.changepw_oldpw);
        ViewUtils.fixPasswordBoxFont(this, R.id.changepw_newpw);
        ViewUtils.fixPasswordBoxFont(this, R.id.changepw_again);
    }

    /**
     * The checks run in a fixed order. Blank fields are caught before the match test, so an empty
     * confirm box shows the enter-new-password message rather than the mismatch message.
     */
    private void validateAndSubmit() {
        final EditText oldpwBox = (EditText) findViewById(R.id.changepw_oldpw);
        final EditText newpwBox = (EditText) findViewById(R.id.changepw_newpw);
        final EditText againBox = (EditText) findViewById(R.id.changepw_again);

        final String oldpw = oldpwBox.getText().toString();
        final String newpw = newpwBox.getText().toString();
        final String again = againBox.getText().toString();

        if (StringUtils.isBlank(oldpw)) {
            Toast.makeText(this, R.string.changepw_enteroldpw, Toast.LENGTH_SHORT).show();
            oldpwBox.requestFocus();
        } else if (StringUtils.isBlank(newpw)) {
            Toast.makeText(this, R.string.changepw_enternewpw, Toast.LENGTH_SHORT).show();
            newpwBox.requestFocus();
        } else if (StringUtils.isBlank(again)) {
            Toast.makeText(this, R.string.changepw_enternewpw, Toast.LENGTH_SHORT).show();
            againBox.requestFocus();
        } else if (!newpw.equals(again)) {
            Toast.makeText(this, R.string.changepw_matchpw, Toast.LENGTH_SHORT).show();
            newpwBox.requestFocus();
        } else if (newpw.length() < StrUtils.MIN_LENGTH_PASSWORD) {
            Toast.makeText(this, R.string.changepw_minlength, Toast.LENGTH_SHORT).show();
        } else {
            // Progress is shown before the post and hidden in the main-thread callback on both the
            // success and failure branches, so it is always cleared.
            showProgress();
            Core.getWorkerThreadHandler().post(new Runnable() {
                public void run() {
                    // Runs on the worker thread with the password strings captured when the button
                    // was pressed.
                    final boolean success = LiveShareServerAdapter.changePassword(ChangePasswordActivity.this, oldpw, newpw);
                    // Toasts and finish must run on the main thread, so the result is handed back
                    // there.
                    Core.getMainThreadHandler().post(new Runnable() {
                        public void run() {
                            hideProgress();
                            if (success) {
                                Toast.makeText(ChangePasswordActivity.this, R.string.changepw_succeeded, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(ChangePasswordActivity.this, R.string.changepw_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }
}
