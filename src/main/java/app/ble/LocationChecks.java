package app.ble;

import android.content.Context;
import android.location.LocationManager;

public final class LocationChecks {

	/**
	 * True only when a location permission is held and location is switched on for the device.
	 */
	public static boolean canRequestLocation(final Context context) {
		// Without permission the location service is not asked at all.
		if (!BleUtils.hasLocationPermission(context))
			return false;
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A missing LocationManager counts as location off.
		return locationManager != null && locationManager.isLocationEnabled();
	}
}
