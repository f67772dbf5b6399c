/*
 * Checks once per process whether an update exists and notifies the user if so. onCreate builds
 * the check URL from build metadata declared in the manifest and runs UpdateCheckTask, which sends
 * a GET request and treats a non-empty JSON array in the reply as an available update. In that
 * case createNotification posts a notification whose tap opens UpdateActivity with the upgrade
 * URL. In every case the service stops itself once the check ends.
 */
package com.velrerio.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.velrerio.app.liveshare.R;
import com.velrerio.utils.UrlQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/**
 * The service that handles the update checks for publicly distributed apks
 */
public class UpdateService extends Service {
  private static final String TAG = "UpdateUtils";
  private static final String CHECK_URL =
      "https://updates.example/check.php?";
  private static final String UPDATE_URL =
      "https://updates.example/upgrade.php?";
  private static final int NOTIFICATION_ID = 23245;
  /**
   * Static, so it resets only with a new process; later onCreate calls in the same process skip
   * the check.
   */
  private static boolean sFirstInstance = true; // only the first created instance runs the check

  /**
   * Rebuilds the query from appInfo on each call, so it reflects the current manifest metadata.
   */
  public String checkUrl() {
    JSONObject jsonMsg = appInfo();
    Log.d(TAG, CHECK_URL + jsonToUriRequest(jsonMsg));
    return CHECK_URL + jsonToUriRequest(jsonMsg);
  }

  public String updateUrl() {
    JSONObject jsonMsg = appInfo();
    Log.d(TAG, UPDATE_URL + jsonToUriRequest(jsonMsg));
    return UPDATE_URL + jsonToUriRequest(jsonMsg);
  }

  /**
   * All seven keys are required: if any is absent, getString throws and the whole query becomes an
   * empty string, leaving only the base URL ending in '?'. Since JSONObject.put with a null value
   * removes the key, any meta-data entry missing from the manifest ends up absent here.
   */
  private String jsonToUriRequest(JSONObject json) {
    UrlQuery query = new UrlQuery();
    try {
      query.addParam("version", json.getString("version"));
      query.addParam("build", json.getString("build"));
      query.addParam("category", json.getString("category"));
      query.addParam("product", json.getString("product"));
      query.addParam("platform", json.getString("platform"));
      query.addParam("project", json.getString("project"));
      query.addParam("sku", json.getString("sku"));
    } catch (JSONException e) {
      Log.e(TAG, "Failed to read json: " + e.toString());
      return "";
    }
    return query.toString();
  }
  /**
   * Reads the values of the component metadata into a JSON
   * object that represents our product build information.
   */
  public JSONObject appInfo() {
    JSONObject info = new JSONObject();
    try {
      // Meta-data comes from the manifest entry for the component named
      // com.velrerio.utils.UpdateUtils in this package.
      ServiceInfo serviceInfo =
          getPackageManager().getServiceInfo(
              new ComponentName(getPackageName(), "com.velrerio.utils.UpdateUtils"),
              PackageManager.GET_META_DATA);
      // If that entry declares no meta-data, bundle is null, and the generic catch below returns
      // the still-empty object.
      Bundle bundle = serviceInfo.metaData;
      Object buildnumber = bundle.get("build");
      Object category = bundle.get("category");
      Object product = bundle.get("product");
      Object platform = bundle.get("platform");
      Object project = bundle.get("project");
      Object version = bundle.get("version");
      // Only sku is cast, so a non-string sku throws before any put, and appInfo returns an empty
      // object.
      String sku = (String)bundle.get("sku");
      info.put("version", version);
      info.put("build", buildnumber);
      info.put("category", category);
      info.put("product", product);
      info.put("platform", platform);
      info.put("project", project);
      info.put("sku", sku);
    } catch (PackageManager.NameNotFoundException nnfe) {
      Log.e(TAG, "appinfo Failed to read the service info metadata: " + nnfe.toString());
    } catch (JSONException je) {
      Log.e(TAG, "appinfo Failed to create json object: " + je.toString());
    } catch (Exception exc) {
      Log.e(TAG, "appInfo got an unexpected exception: " + exc.toString());
    } finally {
      Log.d(TAG, "appinfo return: " + info.toString());
    }

    return info;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service runs only when started.
    return null;
  }

  @Override
  public void onCreate() {
    Log.d(TAG, "onCreate");
    // The flag is cleared before the task starts, so a second create during the check does not
    // start another one.
    if (sFirstInstance) {
      sFirstInstance = false;
      new UpdateCheckTask().execute(checkUrl());
    }
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
  }

  @Override
  public void onStart(Intent intent, int startID) {
    Log.d(TAG, "onStart");
  }

  public void stopService() {
      stopSelf();
  }

  private void createNotification() {
    Log.d(TAG, "createNotification");
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(ns);

    int icon = android.R.drawable.ic_dialog_alert;
    CharSequence tickerText = getString(R.string.update_liveshare);
    long when = System.currentTimeMillis();

    Notification notification = new Notification(icon, tickerText, when);
    Context context = getApplicationContext();
    CharSequence contentTitle = getString(R.string.update_liveshare);
    CharSequence contentText = getString(R.string.update_available);

    Intent notificationIntent = new Intent(this, UpdateActivity.class);
    // Carries the upgrade URL as the "url" extra that UpdateActivity opens when the user accepts.
    notificationIntent.putExtra("url", updateUrl());
    // Unique action to prevent a cached pending intent being found
    notificationIntent.setAction("com.velrerio.utlis.UpdateUtils" + System.currentTimeMillis());
    // The request code also comes from the clock, truncated to int, so each notification gets its
    // own pending intent with its own extras.
    PendingIntent contentIntent =
        PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, 0);

    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

    notification.number = 1;

    // Because the id is fixed, a later notification replaces the earlier one instead of adding
    // another.
    notificationManager.notify(NOTIFICATION_ID, notification);

    Toast.makeText(this, getString(R.string.update_available), Toast.LENGTH_LONG).show();
  }

  private class UpdateCheckTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... urls) {
      Log.d(TAG, "doInBackground");
      // Exactly one URL is expected; any other count returns false without a request.
      if (urls.length == 1) {
        String jsonMsg = null;
        try {
          URL url = new URL(urls[0]);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.setRequestMethod("GET");
          // Only the read timeout is set, at 10 seconds.
          conn.setReadTimeout(10000);
          conn.connect();
          BufferedReader rd =
              new BufferedReader(new InputStreamReader(conn.getInputStream()));
          StringBuilder sb = new StringBuilder();
          String line;
          while ((line = rd.readLine()) != null) {
            // Each line is rejoined with a newline, which the JSON parser treats as whitespace.
            sb.append(line + '\n');
          }
          jsonMsg = sb.toString();
          Log.d(TAG, sb.toString());
        } catch (MalformedURLException e) {
          Log.e(TAG, "exc: " + e.getMessage());
        } catch (ProtocolException e) {
          Log.e(TAG, "exc: " + e.getMessage());
        } catch (IOException e) {
          Log.e(TAG, "exc: " + e.getMessage());
        }
        // If the request failed, jsonMsg is still null, so parsing throws and the catch below
        // leads to a false result.
        try {
          JSONParser parser = new JSONParser();
          JSONArray array = (JSONArray) parser.parse(jsonMsg);
          // An empty array throws in get(0), so only a non-empty array reaches the size check and
          // returns true; a reply that is not an array fails the cast and also ends as false.
          Log.i(TAG, "ele1 :  " + array.get(0));
          return array.size() > 0;
        } catch (Exception e) {
          e.printStackTrace();
          Log.e(TAG, "Did not received valid reply from the update website: " + e.getMessage());
        }
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean hasupdate) {
      Log.d(TAG, "onPostExecute");
      if (hasupdate) {
        createNotification();
      }
      // Runs whatever the result, so the service ends after its single check.
      stopService();
    }
  }
}
