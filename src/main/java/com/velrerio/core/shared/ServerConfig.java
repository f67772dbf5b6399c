/*
 * Chooses the API, login and website base URLs from the stored user options and caches them in
 * static fields on the first getter call. Release builds always get the production set; other
 * builds follow options.serverEnvironment. resetServerUrls clears the cache so the next getter
 * reads the options again, which is needed after setUserOptions changes the environment.
 */
package com.velrerio.core.shared;

import android.content.Context;

import com.velrerio.network.Schema;

/**
 * Manages server configuration for LiveShare networking.
 */
public class ServerConfig {

    // server environments
    public static final int SERVER_PRODUCTION = 0;
    public static final int SERVER_STAGE = 1;
    public static final int SERVER_TEST = 2;

    private static final String SERVER_URL_PRODUCTION = "https://api.example/api/v1";
    private static final String SERVER_URL_STAGE = "http://api-stage.example/api/v1";
    private static final String SERVER_URL_TEST = "http://api-test.example/api/v1";

    private static final String AUTH_SERVER_URL_PRODUCTION = "https://login.example";
    private static final String AUTH_SERVER_URL_STAGE = "https://login-stage.example";
    private static final String AUTH_SERVER_URL_TEST = "https://login-test.example";
    
    private static final String WEBSITE_URL_PRODUCTION = "http://www.example";
    private static final String WEBSITE_URL_STAGE = "http://test.web.example/stage.php";
    private static final String WEBSITE_URL_TEST = "http://site-test.web.example";
    
    /**
     * These stay null until initUrls has run.
     */
    private static String mLiveShareUrl = null;
    private static String mWebsiteUrl = null;
    private static String mAuthServerUrl = null;
    private static boolean mInitialized = false;

    public static final void resetServerUrls() {
    	// Clearing mInitialized makes the next getter rebuild all three URLs from the current
    	// options.
    	mLiveShareUrl = null;
    	mAuthServerUrl = null;
    	mWebsiteUrl = null;
    	mInitialized = false;
    }

    public static final String getLiveShareUrl(Context context) {
    	if (!mInitialized)
    		initUrls(context);
    	return mLiveShareUrl;
    }

    public static final String getAuthServerUrl(Context context) {
    	if (!mInitialized)
    		initUrls(context);
    	return mAuthServerUrl;
    }
    
    public static final String getWebsiteUrl(Context context) {
    	if (!mInitialized)
    		initUrls(context);
        return mWebsiteUrl;
    }

    private static final void initUrls(Context context) {
    	assert (mInitialized == false);

    	mInitialized = true;
    	
    	// Requires Core.onCreate to have run, since the release check below uses the Context that
    	// Core stored there.
    	Schema.Options options = Core.getUserOptions();
    	
    	// Always be production on release builds.
        if (Core.currentCore(context).isReleaseBuild() || options == null) {
            mLiveShareUrl = SERVER_URL_PRODUCTION;
            mWebsiteUrl = WEBSITE_URL_PRODUCTION;
            mAuthServerUrl = AUTH_SERVER_URL_PRODUCTION;
            return;
        }

        // Only the three constants match. Any other value leaves all three URLs null, so for
        // example serverEnvironment 3 makes every getter return null until resetServerUrls.
        switch (options.serverEnvironment) {
            case SERVER_PRODUCTION:
                mLiveShareUrl = SERVER_URL_PRODUCTION;
                mWebsiteUrl = WEBSITE_URL_PRODUCTION;
                mAuthServerUrl = AUTH_SERVER_URL_PRODUCTION;
                break;
            case SERVER_STAGE:
                mLiveShareUrl = SERVER_URL_STAGE;
                mWebsiteUrl = WEBSITE_URL_STAGE;
                mAuthServerUrl = AUTH_SERVER_URL_STAGE;
                break;
            case SERVER_TEST:
                mLiveShareUrl = SERVER_URL_TEST;
                mWebsiteUrl = WEBSITE_URL_TEST;
                mAuthServerUrl = AUTH_SERVER_URL_TEST;
                break;
        }
    }
}
