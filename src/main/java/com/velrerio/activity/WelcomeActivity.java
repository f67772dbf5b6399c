/*
 * Entry screen for users without a session. It shows an optional splash, a login button and a
 * share-photos button, and onResume finishes it with RESULT_OK as soon as a session is valid.
 * During onCreate, parseIntent sorts the launching intent with IntentUriParser and may leave right
 * away: to the invitation-cookie web page for first-run users, to stream creation for shares, or
 * to my streams for stream links. Token links are handled on a worker thread before the UI is
 * updated. onActivityResult routes the results of the activities this screen starts, checking
 * result codes 1 and 4 before request codes.
 */
package com.velrerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velrerio.activity.shared.BreadcrumbBar;
import com.velrerio.activity.shared.LiveShareActivity;
import com.velrerio.activity.utils.ActivityLauncher;
import com.velrerio.activity.utils.ActivityUtils;
import com.velrerio.activity.utils.IntentUriParser;
import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.core.shared.ServerConfig;
import com.velrerio.core.shared.SessionManager;

public class WelcomeActivity extends LiveShareActivity {
    /**
     * Appended to the server's website URL to form the page opened for first-run users who are
     * online.
     */
    private static final String URL_CHECK_FOR_INVITATION_COOKIES = "/mobile/invitecookies";
    /**
     * Built in parseIntent and kept so the click listener and the posted tasks can still use it
     * later.
     */
    private IntentUriParser mParser = null;

    @Override
    public int getBreadcrumbResource() {
        return R.drawable.title_welcome;
    }

    @Override
    public int getBreadcrumbType() {
        return BreadcrumbBar.BREADCRUMB_HOME;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.welcome);

        // Runs after setContentView because the token branches look up views in this layout. It
        // may start another activity and call finish, but the rest of onCreate still runs.
        parseIntent();

        final Runnable hideSplashScreen = new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.splashscreenview).setVisibility(View.GONE);
            }
        };
        // Show the splash screen only if the intent asks for it; hide it again after two seconds.
        boolean showSplashScreen = ActivityUtils.showSplashScreen(getIntent());
        if (!showSplashScreen) {
            findViewById(R.id.splashscreenview).setVisibility(View.GONE);
        } else {
            Core.getMainThreadHandler().postDelayed(hideSplashScreen, 2 * 1000);
        }

        // The main welcome graphic.
        View welcomeGraphic = findViewById(R.id.welcome_graphic);
        welcomeGraphic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 7 brings the login result back to onActivityResult, which opens my
                // streams once a session exists.
                ActivityLauncher.startLoginActivity(WelcomeActivity.this, 7);
            }
        });
        ImageButton camerabutton = (ImageButton) findViewById(R.id.sharephotos);
        camerabutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startMyStreamsActivity(WelcomeActivity.this, true);
            }
        });
        ImageButton loginButton = (ImageButton) findViewById(R.id.button_login);
        // Only hidden; its click listener is still attached below.
        if (SessionManager.isSessionValid()) {
            loginButton.setVisibility(View.GONE);
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startLoginActivity(WelcomeActivity.this, 7);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so coming back from login with a valid session closes this
        // screen.
        if (SessionManager.isSessionValid()) {
            // The user is logged in; no need to continue this activity.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Let the calling activity know that the user is leaving via the back key.
                Intent tempIntent = new Intent();
                // Result 1 is the same control code onActivityResult passes up the chain, so the
                // screen that started this one can leave too; super then handles the key as usual.
                setResult(1, tempIntent);
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Control codes.
        switch (resultCode) {
            case 1:
                setResult(1);
                finish();
                return;
            case 4:
                ActivityLauncher.startMyStreamsActivity(this, true);
                return;
        }

        switch (requestCode) {
            // Passes the child's result straight back to this screen's caller.
            case 11:
                setResult(resultCode);
                finish();
                break;
            case 7:
            case 9:
            case 12:
                // Go to my streams once we have a valid session.
                if (resultCode != RESULT_OK && !SessionManager.isSessionValid()) {
                    break;
                }
                ActivityLauncher.startMyStreamsActivity(this);
                break;
            case 3:
            case 4:
                if (resultCode != RESULT_OK) { // User cancelled the new-photo activity. Bail.
                    break;
                }
                // Request 4 maps to ActionNewPhoto and 3 to ActionPickExisting; the returned data
                // URI is passed on if there is one, else null.
                String action = requestCode == 4 ? "ActionNewPhoto"
                        : "ActionPickExisting";
                ActivityLauncher.startCreateStreamActivity(this, action, data != null ? data.getData() : null);
                break;
            default:
                break;
        }
    }

    private void parseIntent() {
        mParser = new IntentUriParser(this, getIntent());

        final View.OnClickListener newStreamListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSessionValid(true) is checked before launching, so the button does nothing
                // without a session.
                if (SessionManager.isSessionValid(true)) {
                    mParser.launchMyStreams(WelcomeActivity.this);
                }
            }
        };

        switch (mParser.getIntentType()) {
            case INTENTTYPE_MAIN:
                // Only first-run users are redirected; without a connection they simply stay on
                // the welcome screen.
                if (Core.isVirginUser()) {
                    // Check for active network connection.
                    if (!Core.getConnectivityReceiver().areWeConnected()) {
                        break;
                    }
                    final String sURL = ServerConfig.getWebsiteUrl(this) + URL_CHECK_FOR_INVITATION_COOKIES;
                    ActivityLauncher.startWebBrowserActivity(this, sURL);
                    finish();
                }
                break;
            case INTENTTYPE_SHARE:
                ActivityLauncher.startCreateStreamActivity(this, mParser.getAction(), mParser.getExtras());
                break;
            case INTENTTYPE_VIEWSTREAM:
                mParser.launchMyStreams(this);
                break;

            case INTENTTYPE_FRE:
                // The token is handled on a worker task, and the view changes are posted back to
                // the UI thread because views may only be touched there.
                Core.postWorkTask(new Runnable() {
                    @Override
                    public void run() {
                        mParser.handleToken(WelcomeActivity.this);

                        Core.postUiTask(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout newInvitations = (LinearLayout) findViewById(R.id.welcome_newinvitations);
                                newInvitations.setVisibility(View.VISIBLE);
                                LinearLayout noInvitations = (LinearLayout) findViewById(R.id.welcome_noinvitations);
                                // INVISIBLE rather than GONE keeps the space of the empty panel in
                                // the layout.
                                noInvitations.setVisibility(View.INVISIBLE);

                                ImageButton exploreButton = (ImageButton) findViewById(R.id.viewnewstream);
                                exploreButton.setOnClickListener(newStreamListener);
                            }
                        });
                    }
                });
                break;
            case INTENTTYPE_VIEWSTREAM_WITH_TOKEN:
                Core.postWorkTask(new Runnable() {
                    @Override
                    public void run() {
                        mParser.handleToken(WelcomeActivity.this);

                        Core.postUiTask(new Runnable() {
                            @Override
                            public void run() {
                                // The session is checked again after the token has been handled,
                                // before my streams is opened.
                                if (SessionManager.isSessionValid(true)) {
                                    mParser.launchMyStreams(WelcomeActivity.this);
                                }
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

}
