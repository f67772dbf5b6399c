/*
 * Reports uncaught exceptions to a crash server as JSON, and keeps the trace in a private app file
 * when the send fails. The constructor builds the app-info object, then sends any trace file left
 * by an earlier run on a background task. uncaughtException formats the stack trace, sends it on
 * the crashing thread, stores it if that fails, and then passes the exception to the handler that
 * was the default when this object was built. Both paths share mAppInfo, into which sendToServer
 * writes each trace before posting it.
 */
package com.velrerio.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUtils implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashUtils";
    private static final String CRASH_FILE = "crash.stacktrace";
    private static final String CRASH_URL = "http://crash-server.example/androidport.php";
    /**
     * Captured in the constructor. It may be null, in which case the crash is reported or stored
     * but not passed on.
     */
    private Thread.UncaughtExceptionHandler mDefaultUEH;
    private Context mContext;
    /**
     * Built once by getAppInfo. Each send overwrites its trace and tracename keys, so the object
     * carries the latest report together with the same app metadata every time.
     */
    private JSONObject mAppInfo;

    /**
     * Static, so every instance shares it. Once any instance has handled a crash, later calls on
     * any instance return without reporting and without reaching the default handler.
     */
    private static boolean mAlreadyExecuted = false;

    public CrashUtils(Context c) {
        Log.d(TAG, "Creating CrashUtils");
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        mContext = c;
        // Must run before the send below, because sendToServer writes into mAppInfo.
        mAppInfo = getAppInfo();
        try {
            // Send a stacktrace saved by an earlier crash, if there is one
            InputStream inputStream = mContext.openFileInput(CRASH_FILE);
            DataInputStream in = new DataInputStream(inputStream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String strLine;
            // Lines are joined without separators, so a trace sent from the file loses its line
            // breaks.
            while ((strLine = br.readLine()) != null) {
                sb.append(strLine);
            }
            // The name uses the time of this start-up, not of the original crash. The pattern
            // gives year-month-day, a dot, then 24-hour time, and ".stacktrace" is appended.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss");
            Date date = new Date();
            String currentTimeStamp = formatter.format(date);
            String traceName = currentTimeStamp + ".stacktrace";
            // The send runs on a background task because Android rejects network calls on the main
            // thread. The file is deleted before the send is queued; if the send then fails, the
            // task writes the trace back.
            mContext.deleteFile(CRASH_FILE);
            new SendToServerTask().execute(sb.toString(), traceName);
        } catch (Exception e) {
            // Reached when no saved trace exists, because openFileInput then throws
            // FileNotFoundException. It is also reached for any other failure while reading the
            // file or queuing the task.
            Log.d(TAG, "No SD file found");
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Don't allow multiple crash reports
        if (mAlreadyExecuted) {
            Log.d(TAG, "Already executed");
            return;
        } else {
            mAlreadyExecuted = true;
        }

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss");
        Date date = new Date();
        String currentTimeStamp = formatter.format(date);
        String traceName = currentTimeStamp + ".stacktrace";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String trace = sw.toString();
        // This send runs synchronously on the crashing thread, so handing off to the default
        // handler can wait up to 5 s to connect plus 5 s to read. On the main thread it fails at
        // once and the trace is saved.
        Boolean success = sendToServer(trace, traceName);
        // Any failed send, including a non-200 reply, leaves the trace in the crash file for the
        // next start-up.
        if (!success) {
            saveToSD(trace);
        }
        // Called last, so the platform's normal crash handling runs only after the report has been
        // sent or stored.
        if (mDefaultUEH != null) {
            mDefaultUEH.uncaughtException(t, e);
        }
    }

    /**
     * Async stacktrace send to the server. Saves the stacktrace via saveToSD(...) method if sending failed.
     */
    private class SendToServerTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... args) {
            // args[0] is the trace and args[1] its name, matching the order passed to execute in
            // the constructor.
            if (!sendToServer(args[0], args[1])) {
                saveToSD(args[0]);
            }
            return null;
        }
    }

    private boolean sendToServer(String trace, String traceName) {
        Log.d(TAG, "Send stacktrace to server");
        boolean success = false;
        HttpURLConnection conn = null;
        try {
            mAppInfo.put("trace", trace);
            mAppInfo.put("tracename", traceName);
            URL url = new URL(CRASH_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // The length is taken from the same UTF-8 serialization that is written below, so the
            // header and the body agree.
            conn.setRequestProperty("Content-Length", Integer.toString(mAppInfo.toString().getBytes("UTF-8").length));
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            OutputStream outStream = conn.getOutputStream();
            outStream.write(mAppInfo.toString().getBytes("UTF-8"));
            outStream.flush();
            outStream.close();
            int responseCode = conn.getResponseCode();
            // Only HTTP 200 counts as delivered. Any other status returns false, so the caller
            // stores the trace.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                success = true;
                if (conn != null)
                    conn.disconnect();
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "exc: SocketTimeoutException" + e.toString());
        } catch (UnknownHostException e) {
            Log.e(TAG, "exc: UnknownHostException" + e.toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "exc: MalformedURLException" + e.toString());
        } catch (ProtocolException e) {
            Log.e(TAG, "exc: ProtocolException" + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "exc: IOException" + e.toString());
        } catch (JSONException e) {
            Log.e(TAG, "exc: JSONException" + e.toString());
        } catch (RuntimeException e) {
            // Android rejects network calls on the main thread with a RuntimeException.
            Log.e(TAG, "exc: RuntimeException" + e.toString());
        }
        // Caught failures are logged and turned into false instead of being rethrown, so the
        // callers can fall back to saveToSD.
        return success;
    }

    private void saveToSD(String trace) {
        Log.d(TAG, "Save stacktrace to SD");
        try {
            // The app's internal file is replaced, so only the latest trace is kept.
            OutputStream output = mContext.openFileOutput(CRASH_FILE, Context.MODE_PRIVATE);
            output.write(trace.getBytes());
            output.close();
        } catch (Exception e) {
            Log.e(TAG, "exc: saveToSD" + e.toString());
        }
    }

    /**
     * Reads the meta-data declared on the app's UpdateUtils service entry and copies seven keys
     * into a new JSON object.
     */
    public JSONObject getAppInfo() {
        JSONObject output = new JSONObject();
        try {
            ServiceInfo serviceInfo = mContext.getPackageManager().getServiceInfo(
                    new ComponentName(mContext.getPackageName(), "com.velrerio.utils.UpdateUtils"),
                    PackageManager.GET_META_DATA);
            // If the service declares no meta-data, this is null and the next line throws. The
            // catch below then returns the object still empty.
            final Bundle metaData = serviceInfo.metaData;
            Object metaBuild = metaData.get("build");
            Object metaCategory = metaData.get("category");
            Object metaProduct = metaData.get("product");
            Object metaPlatform = metaData.get("platform");
            Object metaProject = metaData.get("project");
            Object metaVersion = metaData.get("version");
            // A sku that is not a String throws ClassCastException here, before any put, which
            // leaves the object empty.
            String metaSku = (String) metaData.get("sku");
            // Keys missing from the meta-data give null, and put with a null value leaves that key
            // out of the object.
            output.put("version", metaVersion);
            output.put("build", metaBuild);
            output.put("category", metaCategory);
            output.put("product", metaProduct);
            output.put("platform", metaPlatform);
            output.put("project", metaProject);
            output.put("sku", metaSku);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "appinfo Failed to read the service info metadata: " + e.toString());
        } catch (JSONException e) {
            Log.e(TAG, "appinfo Failed to create json object: " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "getAppInfo got an unexpected exception: " + e.toString());
        } catch (Throwable e) {
            // Collecting app info must never fail
        }
        // Whatever was put before a failure is kept, so the result can be partial or empty but is
        // never null.
        return output;
    }

}
