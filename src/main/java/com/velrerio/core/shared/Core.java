/*
 * Holds process-wide singletons in static fields: a background HandlerThread with its Handler, a
 * main-thread Handler, the connectivity receiver, the image decoder and the LiveShare server
 * adapter. onCreate sets them all up, and the handler getters and post methods throw
 * IllegalStateException until it has run. Most accessors are static, but onCreate runs on the
 * instance the LiveShare application returns. Options, run flags and the settings version are
 * stored as strings in PersistentGlobals, with the options object encoded by ReflectiveDiskCache.
 * startServices and stopServices register and unregister the same receiver and toggle the adapter,
 * so they are called in pairs.
 */
package com.velrerio.core.shared;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import com.velrerio.data.PersistentGlobals;
import com.velrerio.data.ReflectiveDiskCache;
import com.velrerio.network.LiveShareServerAdapter;
import com.velrerio.network.LiveShareServerAdapterEx2;
import com.velrerio.network.Schema;

public class Core {
    private static final String TAG = "Core";
    /**
     * Set by onCreate and used by isReleaseBuild, getAndroidId, the service methods and the posted
     * device-id task; it is null until then.
     */
    private static Application mContext;
    private static HandlerThread sWorkerThread;
    private static Handler sWorkerThreadHandler;

    private static Handler sMainThreadHandler;
    private static Thread sMainThread;

    private static ConnectivityReceiver sConnectivityReceiver;
    private static AsyncImageDecoder sAsyncImageDecoder;
    private static LiveShareServerAdapterEx2 sLiveshareService;

    public static Application currentApp(Context context) {
        return (Application) context.getApplicationContext();
    }

    public static Core currentCore(Context context) {
        // Casts the application to LiveShareApp, so this throws ClassCastException if the running
        // Application does not implement that interface.
        return ((LiveShareApp) currentApp(context)).getCore();
    }

    public void onCreate(Application context) {
        Log.d(TAG, "onCreate: called");

        mContext = context;

        // Try to restore the session from login.
        SessionManager.restore(context);

        // The worker thread and handler
        if (sWorkerThread == null) {
            // The null check above means a repeated onCreate in the same process reuses the
            // running worker thread instead of starting a second one.
            sWorkerThread = new HandlerThread("AppWorkerThread");
            sWorkerThread.start();
            // getLooper blocks until the just-started thread has prepared its Looper, so this
            // Handler is always bound to the worker thread.
            sWorkerThreadHandler = new Handler(sWorkerThread.getLooper());
        }

        // The main thread handler.
        sMainThreadHandler = new Handler(context.getMainLooper());
        sMainThread = context.getMainLooper().getThread();

        // Services
        sConnectivityReceiver = new ConnectivityReceiver(context);
        sLiveshareService = new LiveShareServerAdapterEx2(context);

        sAsyncImageDecoder = new AsyncImageDecoder();

        // Runs last because it posts to the worker handler and the posted task reads mContext, and
        // both are set above.
        readPersistentGlobalDefaults();
    }

    public void onLowMemory() {
        // Delegates to a static method, so it works even before sAsyncImageDecoder is created.
        AsyncImageDecoder.onLowMemory();
    }

    public static ConnectivityReceiver getConnectivityReceiver() {
        // The assert only fires when assertions are enabled; otherwise null is returned if
        // onCreate has not run.
        assert (sConnectivityReceiver != null);
        return sConnectivityReceiver;
    }

    public static AsyncImageDecoder getImageDecoder() {
        assert (sAsyncImageDecoder != null);
        return sAsyncImageDecoder;
    }

    private void readPersistentGlobalDefaults() {
        // A missing key yields "0", so a first install is treated as version 0 and takes the
        // defaults branch.
        Integer currVersion = Integer.parseInt(PersistentGlobals.getPersistentGlobal("settingsversion", "0"));

        // Set the defaults for old versions.
        if (currVersion < SETTINGS_VERSION) {
            Log.d(TAG, "Setting defaults: " + currVersion + " -> " + SETTINGS_VERSION);

            // The new version is written first so this block runs once per upgrade: a stored "0"
            // with SETTINGS_VERSION 1 runs it, and every later start reads "1" and skips it.
            PersistentGlobals.setPersistentGlobal("settingsversion", SETTINGS_VERSION.toString());

            // The device id is sent on the worker thread, not on the thread running onCreate.
            postWorkTask(new Runnable() {
                @Override
                public void run() {
                    LiveShareServerAdapter.sendDeviceId(mContext);
                }
            });

            // getUserOptions never returns null, since it falls back to defaults, so this call
            // only applies the per-version overrides to the existing options.
            PersistentGlobals.setPersistentGlobal("options", ReflectiveDiskCache.encodeToString(Schema.Options.class,
                    getDefaultOptions(currVersion, getUserOptions())));
        }
    }

    /**
     * Compared with the stored settingsversion. Raising it makes readPersistentGlobalDefaults run
     * again and lets getDefaultOptions apply any branch keyed below the new value.
     */
    private static final Integer SETTINGS_VERSION = 1;

    /**
     * Fills in defaults in place. A null options becomes a new object set to production and, as a
     * side effect, rewrites the fallback latitude and longitude globals. Options from before
     * version 1 are forced to production. A non-null argument is returned as the same object.
     */
    private static Schema.Options getDefaultOptions(Integer currVersion, Schema.Options options) {
        // set defaults

        if (options == null) {
            options = new Schema.Options();
            options.serverEnvironment = ServerConfig.SERVER_PRODUCTION;

            // initialize fallback lat/long
            PersistentGlobals.setPersistentGlobal("latitude", Double.toString(37720000.0));
            PersistentGlobals.setPersistentGlobal("longitude", Double.toString(-122420000.0));
        }

        if (currVersion < 1) {
            options.serverEnvironment = ServerConfig.SERVER_PRODUCTION;
        }

        return options;
    }

    public static Schema.Options getUserOptions() {
        // A missing key passes null as the encoded string to getObject.
        Schema.Options options = (Schema.Options) ReflectiveDiskCache.getObject(Schema.Options.class,
                PersistentGlobals.getPersistentGlobal("options", null));

        if (options == null) {
            Log.e(TAG, "getUserOptions: Danger! Options was null. Returning defaults.");
            // Version 0 makes every version branch apply, and the null input also rewrites the
            // stored latitude and longitude.
            options = getDefaultOptions(0, options);
        }

        return options;
    }

    public static void setUserOptions(Schema.Options options) {
        Log.d(TAG, "setUserOptions: options updated.");
        // Replaces the whole stored object. ServerConfig caches its URLs, so a changed
        // serverEnvironment only takes effect after resetServerUrls.
        PersistentGlobals.setPersistentGlobal("options", ReflectiveDiskCache.encodeToString(Schema.Options.class, options));
    }

    /**
     * Both virgin flags read true while their key is absent. Each setter writes false, and nothing
     * here sets them back to true.
     */
    public static void setVirginityOfRunLost() {
        PersistentGlobals.setPersistentGlobal("settingsvirginrun", Boolean.toString(false));
    }

    public static boolean isVirginRun() {
        return Boolean.parseBoolean(PersistentGlobals.getPersistentGlobal("settingsvirginrun", Boolean.toString(true)));
    }

    public static void setVirginityOfUserLost() {
        PersistentGlobals.setPersistentGlobal("settingsvirginuser", Boolean.toString(false));
    }

    public static boolean isVirginUser() {
        return Boolean.parseBoolean(PersistentGlobals.getPersistentGlobal("settingsvirginuser", Boolean.toString(true)));
    }

    public boolean isReleaseBuild() {

        try {
            // Returns false only when the first signing certificate's bytes, turned into a String
            // with the default charset, contain "Android Debug". An empty signature array or a
            // failed lookup counts as a release build.
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures.length > 0) {
                return !new String (packageInfo.signatures[0].toByteArray()).contains("Android Debug");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static int getVersionCode(Context context) {
        PackageInfo pinfo = null;
        String pname = context.getPackageName();
        try {
            pinfo = context.getPackageManager().getPackageInfo(pname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 0 is returned when the package lookup fails.
        return pinfo != null ? pinfo.versionCode : 0;
    }

    public static LiveShareServerAdapterEx2 getLiveshareService() {
        return sLiveshareService;
    }

    public String getAndroidId() {
        String deviceId = null;
        try {
            // Tries the Secure setting first and falls back to the System one only when that
            // yields null. An exception in the fallback gives an empty string, while a null result
            // from it is returned as null.
            deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deviceId == null) {
            try {
                deviceId = Settings.System.getString(mContext.getContentResolver(), Settings.System.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
                deviceId = "";
            }
        }
        return deviceId;
    }

    public static Handler getMainThreadHandler() {
        if (sMainThreadHandler == null)
            throw new IllegalStateException(
                    "Cannot call getMainThreadHandler before Application.onCreate() has finished.");
        return sMainThreadHandler;
    }

    public static Thread getMainThread() {
        if (sMainThread == null)
            throw new IllegalStateException("Cannot call getMainThread before Application.onCreate() has finished.");
        return sMainThread;
    }

    public static Handler getWorkerThreadHandler() {
        if (sWorkerThreadHandler == null)
            throw new IllegalStateException(
                    "Cannot call getWorkerThreadHandler before Application.onCreate() has finished.");
        return sWorkerThreadHandler;
    }

    public static void postUiTask(Runnable r) {
        if (sMainThread == null)
            throw new IllegalStateException(
                    "Cannot call post to main thread before Application.onCreate() has finished.");
        sMainThreadHandler.post(r);
    }

    public static void postWorkTask(Runnable r) {
        if (sWorkerThreadHandler == null)
            throw new IllegalStateException(
                    "Cannot call post to worker thread before Application.onCreate() has finished.");
        sWorkerThreadHandler.post(r);
    }

    public void startServices() {
        Log.d(TAG, "startServices: called.");
        // Registering twice or unregistering when not registered throws, so startServices and
        // stopServices must alternate.
        mContext.registerReceiver(sConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Passes true to enable the adapter; stopServices passes false on the same instance.
        sLiveshareService.enable(null, true);
    }

    public static void flushServices() {
        // flush the preference file to disk.
        PersistentGlobals.getGlobals().flush();
    }

    public void stopServices() {
        Log.d(TAG, "stopServices: called.");
        mContext.unregisterReceiver(sConnectivityReceiver);

        sLiveshareService.enable(null, false);
    }
}
