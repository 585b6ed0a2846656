package app.ble;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One location search for the given tags: the consumers fill the fix of their provider, and the
 * result is stored for every tag.
 */
public final class LocationFinder {
	public final Context context;
	public final String[] macs;
	public final LocationManager locationManager;
	/**
	 * Cleared by LocationResultThread just before the result is sent.
	 */
	public final AtomicBoolean isSearching = new AtomicBoolean(false);
	// Filled by the consumers for providers 0 fused, 1 network and 2 gps.
	public volatile Location fusedLocation;
	/**
	 * Volatile because the consumers write these fixes while LocationResultThread reads them on
	 * its own thread.
	 */
	public volatile Location networkLocation;
	public volatile Location gpsLocation;
	// The newest cached fix, used when no provider answers.
	public volatile Location lastKnownLocation;

	public LocationFinder(final Context context, final String[] macs) {
		this.context = context;
		this.macs = macs;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Stores the fix as the location of every given tag, then ends the work as a success. A null
	 * fix stores nothing.
	 */
	public final void sendResult(final Location loc, final CallbackToFutureAdapter.Completer<Object> completer) {
		// A null macs array also stores nothing.
		if (loc != null && macs != null) {
			final TrackingDatabase db = TrackingDatabase.getInstance(context);
			for (final String mac : macs) {
				// The same fix is written for every tag.
				db.updateDeviceLocation(mac, loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getTime());
			}
		}
		// Success even without a fix, so the work does not end as failed or retried.
		completer.set(ListenableWorker.Result.success());
	}
}
