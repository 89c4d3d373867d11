/*
 * Holds the shared settings of a loyalty item and checks whether the device is near one of the
 * app's locations. Subclasses supply the awarded and total values. This class keeps the type, GPS
 * flag, redemption radius and its unit, instruction text and minimum interval. Both location
 * methods read the current position from the app's location finder and the place list from the
 * cached app info, then scan that list for the closest place. isLocationValid also converts the
 * radius to meters and reports whether that closest place lies strictly inside it.
 */
package com.prisalor.loyalty;

import android.location.Location;

import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppInfoEntity;
import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.location.LocationUtils;
import com.prisalor.location.entities.LocationEntity;

public abstract class LoyaltyCommonEntity extends CommonListEntity {

	private static final long serialVersionUID = -3989729861912201468L;
	
	public abstract void setAwardedValue(int value);
	public abstract int getAwardedValue();
	public abstract int getTotalValue();

	/**
	 * New items count as stamps until a type is set.
	 */
	private LoyaltyType type = LoyaltyType.Stamp;
	private LoyaltyRadiusUnit radiusUnit;
	
	private float radius;
	/**
	 * This is a boxed flag, so the setter can store null and callers unboxing isGPSRequired must
	 * allow for that.
	 */
	private Boolean gpsRequired = false;
	public String instruction;
	private long minimumIntervalTime;

	public void setType(LoyaltyType type) {
		this.type = type;
	}
	
	public LoyaltyType getType() {
		return this.type;
	}
	
	public void setGPSRequired(Boolean required) {
		this.gpsRequired = required;
	}
	
	public Boolean isGPSRequired() {
		return gpsRequired;
	}
	
	public void setRadiusUnit(LoyaltyRadiusUnit radiusUnit) {
		this.radiusUnit = radiusUnit;
	}
	
	public LoyaltyRadiusUnit getRadiusUnit() {
		return this.radiusUnit;
	}
	
	public void setRadius(float radius) {
		this.radius = radius;
	}
	
	public float getRadius() {
		return this.radius;
	}
	
	public void setMinimumIntervalTime(long time) {
		this.minimumIntervalTime = time;
	}
	
	public long getMinimumIntervalTime() {
		return this.minimumIntervalTime;
	}
	
	/**
	 * Returns null only when the cached location list is empty. Without a position fix it takes
	 * the first listed place without measuring any distance.
	 */
	public LocationEntity neareastLocation() {
		LocationEntity neareastLocation = null;
		Location currentLocation = AppCore.getInstance().getLocationFinder().getCurrentLocation();
		AppInfoEntity appInfo = AppCore.getInstance().getCachingManager().getAppInfo();
		
		if (currentLocation == null) {
			if (appInfo.getLocations().size() > 0) {
				// If the current location is nil, then pick the very first one.
				neareastLocation = appInfo.getLocations().get(0);
			}
		} else {
			float lowestDistance = 0f;
			
			for (LocationEntity place : appInfo.getLocations()) {
				float distance = LocationUtils.getDistanceToPlace(place.getLatitude(),
						place.getLongitude());
				
				// Seeding from the first place avoids needing a starting maximum; because the test
				// is <=, the later entry wins when two places are equally close.
				if (neareastLocation == null || distance <= lowestDistance) {
					lowestDistance = distance;
					neareastLocation = place;
				}
			}
		}
		
		return neareastLocation;
	}
	
	public boolean isLocationValid() {
		boolean valid = false;
		Location currentLocation = AppCore.getInstance().getLocationFinder().getCurrentLocation();
		
		// With no position fix the check fails at once, whatever the radius or GPS flag.
		if (currentLocation != null) {
			float lowestDistance = 0f;
			LocationEntity neareastLocation = null;
			AppInfoEntity appInfo = AppCore.getInstance().getCachingManager().getAppInfo();
			
			for (LocationEntity place : appInfo.getLocations()) {
				float distance = LocationUtils.getDistanceToPlace(place.getLatitude(),
						place.getLongitude());
				
				if (neareastLocation == null || distance <= lowestDistance) {
					lowestDistance = distance;
					neareastLocation = place;
				}
			}
			
			float radiusByMeter = 0f;
			// Converts the radius to meters for the comparison below. A 0.5 mile radius gives 0.5
			// × 1609.34 = 804.67 m, so a nearest place at 700 passes while one at exactly 804.67
			// fails because the test is strict.
			switch (getRadiusUnit()) {
			case Mile:
				radiusByMeter = getRadius() * 1609.34f;	
				break;
				
			case Kilometer:
				radiusByMeter = getRadius() * 1000f;
				break;
			}
			
			if (neareastLocation != null && lowestDistance < radiusByMeter) {
				valid = true;
			}
		}
		
		return valid;
	}
}
