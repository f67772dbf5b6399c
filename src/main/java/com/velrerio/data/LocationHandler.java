/*
 * Keeps one shared current Location and hands it to registered LocationObserver callbacks. The
 * constructor seeds mCurrentLocation from the best provider's last-known fix, or failing that from
 * any provider's. It then posts a task to the main thread that registers this object for GPS and
 * network updates. The first non-null fix in onLocationChanged replaces the current location,
 * cancels all updates and is pushed to every observer. A manual mode lets callers substitute a
 * chosen Location in getMapLocation.
 */
package com.velrerio.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationHandler implements LocationListener {
    private final static String TAG = "LocationHandler";

    private LocationManager mLocationManager = null;
    private List<String> mProviders = null;
    /**
     * Observers are kept in registration order. Duplicates are allowed, and each copy is notified.
     */
    private ArrayList<LocationObserver> mObserverList = new ArrayList<LocationObserver>();
    private Location mCurrentLocation;
    /**
     * Created lazily by get and kept for the life of the class.
     */
    private static LocationHandler mLocationHandlerSingleton = null;
    /**
     * Minimum interval between updates, 60000 ms, for both providers. The distance threshold
     * passed alongside it is 100 m.
     */
    private static final int GPS_UPDATES_MS = 1000 * 60;
    private static final int NETWORK_UPDATES_MS = 1000 * 60;

    private Location mManualLocation;
    /**
     * While true, getMapLocation returns mManualLocation, even when that is null.
     */
    private boolean mManualMode = false;

    public interface LocationObserver {
        public void updateLocation(Location l);
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        if (mCurrentLocation != null) {
            // Updates stop after the first non-null fix, so later movement is not reported unless
            // updates are requested again.
            mLocationManager.removeUpdates(this);
            // Iterating over a copy lets observers add or remove themselves during notification
            // without disturbing the loop.
            ArrayList<LocationObserver> observerlist = new ArrayList<LocationObserver>(mObserverList);
            for (LocationObserver o : observerlist) {
                o.updateLocation(mCurrentLocation);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The first call's context supplies the LocationManager; contexts passed in later calls are
     * ignored.
     */
    public static LocationHandler get(Context context) {
        if (mLocationHandlerSingleton == null) {
            mLocationHandlerSingleton = new LocationHandler(context);
        }
        return mLocationHandlerSingleton;
    }

    private LocationHandler(Context context) {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        mProviders = mLocationManager.getAllProviders();
        PrintAllProviders();

        Criteria criteria = new Criteria();
        // Empty Criteria with enabledOnly false chooses among all providers, enabled or not.
        String bestLocationProvider = mLocationManager.getBestProvider(criteria, false);
        Log.d(TAG, "BEST Provider: " + bestLocationProvider);
        Location cachedLocation = mLocationManager.getLastKnownLocation(bestLocationProvider);
        if (cachedLocation == null) {
            // Scans every provider until one has a last-known fix.
            Iterator<String> it = mProviders.iterator();
            while (cachedLocation == null && it.hasNext()) {
                String locProvider = it.next();
                if (locProvider != null) {
                    cachedLocation = mLocationManager.getLastKnownLocation(locProvider);
                } else {
                    cachedLocation = null;
                }
                if (cachedLocation != null) {
                    mCurrentLocation = cachedLocation;

                    Log.d(TAG, "Location Provider" + mCurrentLocation.getProvider());
                }
            }
            if (cachedLocation == null) {
                cachedLocation = new Location("default");
                cachedLocation.setLatitude(37.72);
                cachedLocation.setLongitude(-122.42);
            }
        } else {
            mCurrentLocation = cachedLocation;
            Log.d(TAG, "Location Provider" + mCurrentLocation.getProvider());
        }

        // postAtFrontOfQueue runs the registration on the main thread ahead of queued messages.
        // requestLocationUpdates without a Looper argument then delivers callbacks on that thread.
        Core.getMainThreadHandler().postAtFrontOfQueue(new Runnable() {
            public void run() {
                try {
                    // A device with no GPS provider raises IllegalArgumentException here.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATES_MS, 100,
                            LocationHandler.this);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "No GPS.");
                }
                try {
                    // A device without a network location provider throws the same way.
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_UPDATES_MS, 100,
                            LocationHandler.this);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "No network location.");
                }
            }
        });

    }

    /**
     * Stops updates. The singleton stays in place and its observers are not cleared.
     */
    public void destructor() {
        mLocationManager.removeUpdates(this);
    }

    void PrintAllProviders() {
        List<String> providers = mLocationManager.getAllProviders();
        for (String p : providers) {
            Log.d(TAG, "Location provider: " + p);
        }
    }

    /**
     * True when any provider from the list taken at construction is enabled; an empty list gives
     * false.
     */
    public boolean isProviderEnabled() {
        boolean providerEnabled = false;
        for (String p : mProviders) {
            if (mLocationManager.isProviderEnabled(p)) {
                providerEnabled = true;
                break;
            }
        }
        return providerEnabled;
    }

    public void showLocationSettings(final Activity activity) {

        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        new AlertDialog.Builder(activity).setTitle("Location Services").setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings with request code 5, which the
                        // activity receives in onActivityResult.
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        activity.startActivityForResult(myIntent, 5);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Wakes a thread blocked in wait on the activity object.
                synchronized (activity) {
                    activity.notify();
                }
            }
        }).setMessage(R.string.location_gpsdisabled).setCancelable(false).create().show();
    }

    public void addListener(LocationObserver o) {
        mObserverList.add(o);

        // A known location is delivered at once, so a new observer does not wait for the next fix.
        if (mCurrentLocation != null) {
            o.updateLocation(mCurrentLocation);
        }
    }

    /**
     * Removes the observer only if the same object was added.
     */
    public void removeListener(LocationObserver o) {
        // ArrayList.remove drops a single entry, so an observer added twice stays registered once.
        mObserverList.remove(o);
    }

    public void enableManualMode() {
        mManualMode = true;
    }

    public void disableManualMode() {
        mManualMode = false;
    }

    /**
     * Setting a location also turns manual mode on. disableManualMode keeps mManualLocation for a
     * later enableManualMode.
     */
    public void setManualLocation(Location l) {
        mManualMode = true;
        mManualLocation = l;
    }

    /**
     * Can return null: in manual mode before setManualLocation, or in normal mode before any fix.
     */
    public Location getMapLocation() {
        Location l;

        if (mManualMode) {
            l = mManualLocation;
        } else {
            l = getCurrentLocation();
        }
        return l;
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Never returns null, and makes a fresh fallback object on each call that needs one.
     */
    public static Location getLocation(Context context, LocationObserver l) {
        LocationHandler locationHandler = get(context);
        // Without a map location the fallback coordinates are used.
        Location loc = locationHandler.getMapLocation();
        if (loc == null) {
            loc = new Location("default");
            loc.setLatitude(37.72);
            loc.setLongitude(-122.42);
        }
        return loc;
    }

}
