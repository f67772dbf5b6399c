/*
 * Asks the user whether to update through a two-button dialog with this activity as the click
 * listener for both buttons; the positive button opens the "url" extra in a web browser, any other
 * button shows a reminder toast, and either choice finishes the activity.
 */
package com.velrerio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.app.liveshare.R;
import com.velrerio.utils.ViewUtils;

public class UpdateActivity extends Activity implements DialogInterface.OnClickListener {
  private static final String TAG = "UpdateActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.options_dialog);
      ViewUtils.buildAlertDialogOKCancel(this,
                                         R.string.update_available,
                                         R.string.update_now,
                                         this,
                                         this);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      try {
        // The "url" extra is set by UpdateService; a missing extras bundle or a failed launch is
        // caught and only logged.
        String url = getIntent().getExtras().getString("url");
        Log.d(TAG, "redirecting to update website: " + url);
        ActivityLauncher.startWebBrowserActivity(this, url);
      } catch (Exception e) {
        Log.e(TAG, e.toString());
      }
    } else {
      Log.d(TAG, "received a cancel update");
      Toast.makeText(this, getString(R.string.update_please), Toast.LENGTH_LONG).show();
    }
    this.finish();
  }
}
