/*
 * An immutable pair of coordinates, filled from the configuration's locations list.
 */
package com.prisalor.location.entities;

public class LocationEntity {
    private final double mLatitude;
    private final double mLongitude;

    public LocationEntity(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
