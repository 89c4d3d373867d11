package com.prisalor.location;

import android.location.Location;

import com.prisalor.app.AppCore;
import com.prisalor.events.EventEntity;
import com.prisalor.utils.StringUtils;

public class LocationUtils {

    /**
     * The event's address in one line: the two address rows of a v2 event when it has them,
     * else its street address, city and state.
     */
    public static String getAddress(boolean isEventV2, EventEntity event) {
        String address = isEventV2 ? join(event.getAddressTopRow(), event.getAddressBottomRow()) : "";
        if (address.isEmpty()) {
            address = join(event.getAddress1(), event.getAddress2(), event.getCity(), event.getState());
        }
        return address;
    }

    /**
     * The distance in metres from the current location to the place, or Float.MAX_VALUE when the location is unknown.
     */
    public static float getDistanceToPlace(double latitude, double longitude) {
        Location current = AppCore.getInstance().getLocationFinder().getCurrentLocation();
        if (current == null) {
            return Float.MAX_VALUE;
        }
        float[] results = new float[1];
        Location.distanceBetween(current.getLatitude(), current.getLongitude(), latitude, longitude, results);
        return results[0];
    }

    private static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isNotEmpty(part)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }
}
