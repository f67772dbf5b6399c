/*
 * Settings screen for push notifications, with push, sound and vibrate checkboxes, plus a
 * server-environment picker in debug builds. On creation, readCurrentOptionsValues loads the user
 * options and the push preferences into the widgets. onStop writes the checkbox states back
 * through PushManager, and onDestroy saves the options object. Choosing a server radio button logs
 * the session out, stores the new environment, resets the server URLs and asks the user to restart
 * the app.
 */
package com.velrerio.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.App;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.ServerConfig;
import com.velrerio.core.shared.SessionManager;
import com.velrerio.network.Schema;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public class SettingsDialogActivity extends LiveShareActivity {
	
	/**
	 * Push preferences fetched in readCurrentOptionsValues; when null, sound and vibrate are
	 * neither shown from it nor saved to it.
	 */
	private PushPreferences mPrefs;
	private CheckBox mPushEnabled;
	private CheckBox mSoundEnabled;
	private CheckBox mVibrateEnabled;
	/**
	 * A single options object read from Core; it is changed by the radio listener and stored both
	 * on a radio click and in onDestroy.
	 */
	Schema.Options mOptionsValues;

	@Override
	public int getBreadcrumbResource() {
		return R.drawable.title_settings;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		// TODO: handle saveInstanceState
		setContentView(R.layout.options_dialog);
		
		mPushEnabled = (CheckBox) findViewById(R.id.pushEnabled);
		mSoundEnabled = (CheckBox) findViewById(R.id.soundEnabled);
		mVibrateEnabled = (CheckBox) findViewById(R.id.vibrateEnabled);
		
		RadioButton testButton = (RadioButton) findViewById(R.id.radioTest);
		// All three radio buttons share one listener, which tells them apart by view id.
		testButton.setOnClickListener(mRadiobuttonListener);
		RadioButton stageButton = (RadioButton) findViewById(R.id.radioStage);
		stageButton.setOnClickListener(mRadiobuttonListener);
		RadioButton productionButton = (RadioButton) findViewById(R.id.radioProduction);
		productionButton.setOnClickListener(mRadiobuttonListener);
		
		readCurrentOptionsValues();
	}
  
	private final View.OnClickListener mRadiobuttonListener = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
            RadioButton rb = (RadioButton) v;
            int id = rb.getId();
            int serverEnvironment;
            if(id == R.id.radioTest) {
            	serverEnvironment = ServerConfig.SERVER_TEST;
            } else if(id == R.id.radioStage) {
            	serverEnvironment = ServerConfig.SERVER_STAGE;
            } else if(id == R.id.radioProduction) {
            	serverEnvironment = ServerConfig.SERVER_PRODUCTION;
            } else {
            	// An unknown id changes nothing; the assert only fires when assertions are
            	// enabled.
            	assert(false);
            	return;
            }
            mOptionsValues.serverEnvironment = serverEnvironment;
            // The logout happens before the new environment is stored and the server URLs are
            // reset; the toast tells the user a restart is needed.
            SessionManager.logout(SettingsDialogActivity.this);
            Core.setUserOptions(mOptionsValues);
            ServerConfig.resetServerUrls();
            Toast.makeText(SettingsDialogActivity.this, 
            		"Server settings updated. Kill and restart LiveShare.", Toast.LENGTH_SHORT)
            		.show();
        }
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;  // show no menu; this is just a modal dialog
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Push is enabled or disabled on every stop, even when mPrefs is null.
		final boolean isPushEnabledInActivity = mPushEnabled.isChecked();
		if (isPushEnabledInActivity) {
			PushManager.enablePush();
		} else {
			PushManager.disablePush();
		}
		// Sound and vibrate are saved only when preferences were available at creation.
		if (mPrefs != null) {
			mPrefs.setSoundEnabled(mSoundEnabled.isChecked());
			mPrefs.setVibrateEnabled(mVibrateEnabled.isChecked());
		}
	}
	
	@Override
	public void onDestroy() {
		// Store the options read in readCurrentOptionsValues
		Core.setUserOptions(mOptionsValues);
		super.onDestroy();
	}
	
	private void readCurrentOptionsValues() {
		mOptionsValues = Core.getUserOptions();
		
		// If there are no preferences, the checkboxes keep their layout defaults and sound and
		// vibrate stay enabled.
		mPrefs = PushManager.shared().getPreferences();
		if (mPrefs != null) {
			mPushEnabled.setChecked(mPrefs.isPushEnabled());
			mSoundEnabled.setChecked(mPrefs.isSoundEnabled());
			mVibrateEnabled.setChecked(mPrefs.isVibrateEnabled());
			// Greys out sound and vibrate while push is off, matching the click listener below.
			pushSettingsActive(mPrefs.isPushEnabled());
		}
		mPushEnabled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if the checkbox is now not checked, make it appear out of the way
				boolean isChecked = ((CheckBox) v).isChecked();
				pushSettingsActive(isChecked);
			}
		});
		
		// Only debug builds make the environment controls visible and pre-select the current
		// server.
		if(App.DEBUG){
			findViewById(R.id.serverEnvironmentTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.serverEnvironmentGroup).setVisibility(View.VISIBLE);
			RadioButton rb;
			// An environment value outside the three constants returns without selecting any
			// button.
			switch(mOptionsValues.serverEnvironment){
				case ServerConfig.SERVER_PRODUCTION:
					rb = (RadioButton) findViewById(R.id.radioProduction);
					break;
				case ServerConfig.SERVER_STAGE:
					rb = (RadioButton) findViewById(R.id.radioStage);
					break;
	            case ServerConfig.SERVER_TEST:
	            	rb = (RadioButton) findViewById(R.id.radioTest);
	            	break;
	            default:
	            	assert(false);
	            	return;
			}
			// setChecked does not invoke the OnClickListener, so pre-selecting here neither logs
			// out nor resets URLs.
			rb.setChecked(true);
		}
	}

	private void pushSettingsActive(final boolean isChecked) {
		// Changes only whether the boxes can be used; their checked values are kept and still
		// saved in onStop.
		mSoundEnabled.setEnabled(isChecked);
		mVibrateEnabled.setEnabled(isChecked);
	}
}
