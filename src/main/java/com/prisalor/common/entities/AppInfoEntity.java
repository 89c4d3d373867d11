/*
 * Holds the list of locations passed at construction and returns that same list, not a copy.
 */
package com.prisalor.common.entities;

import com.prisalor.location.entities.LocationEntity;

import java.util.List;

public class AppInfoEntity {
    private final List<LocationEntity> mLocations;

    public AppInfoEntity(List<LocationEntity> locations) {
        mLocations = locations;
    }

    public List<LocationEntity> getLocations() {
        return mLocations;
    }
}
