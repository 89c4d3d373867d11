/*
 * Finds the device location in two ways. getCurrentLocation lazily picks the newest last-known fix
 * from the enabled providers. After startSearching, updates from the system arrive in
 * onLocationChanged, which replaces the stored fix and fans it out to every listener registered
 * through addLocationListener. Both steps run only when the location permission is granted, and
 * the methods that touch shared state synchronize on this instance.
 */
package com.prisalor.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import net.ralphpina.permissionsmanager.PermissionsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's location: the last one known, and updates passed on to the listeners once searching.
 */
public class LocationFinder implements LocationListener {
    /**
     * Updates are requested at most once a minute, and only after the device moves 50 metres.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 50;

    private final LocationManager mLocationManager;
    private final List<LocationListener> mListeners = new ArrayList<>();
    private Location mLocation;
    private boolean mSearching;

    public LocationFinder(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized Location getCurrentLocation() {
        // Providers are queried only while no fix is cached; once set, only onLocationChanged
        // replaces mLocation.
        if (mLocation == null && PermissionsManager.get().isLocationGranted()) {
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                // Keeps the newest fix by time: with fixes at t=100 and t=250 from two providers,
                // the one at 250 wins whatever the provider order.
                if (location != null && (mLocation == null || location.getTime() > mLocation.getTime())) {
                    mLocation = location;
                }
            }
        }
        return mLocation;
    }

    public synchronized void addLocationListener(LocationListener listener) {
        // Adding the same listener twice has no effect, so it is called once per update.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void startSearching() {
        if (mSearching || !PermissionsManager.get().isLocationGranted()) {
            return;
        }
        for (String provider : mLocationManager.getProviders(true)) {
            mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            // Set inside the loop, so with no enabled provider the flag stays false and a later
            // call tries again.
            mSearching = true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        List<LocationListener> listeners;
        synchronized (this) {
            mLocation = location;
            // The list is copied under the lock and the listeners run outside it, so a listener
            // may call back into this class without blocking.
            listeners = new ArrayList<>(mListeners);
        }
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
