package app.ble;

import android.location.Location;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Waits up to 10 seconds for the fixes of a LocationFinder, then sends the best one.
 */
public final class LocationResultThread extends Thread {
	public final LocationFinder finder;
	public final CallbackToFutureAdapter.Completer<Object> completer;

	public LocationResultThread(final LocationFinder finder, final CallbackToFutureAdapter.Completer<Object> completer) {
		this.finder = finder;
		this.completer = completer;
	}

	@Override
	public void run() {
		// Polls every half second; a fused or gps fix ends the wait early, a network fix alone
		// does not.
		for (int i = 0; i < 20 && finder.fusedLocation == null && finder.gpsLocation == null; i++) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, but whatever fixes arrived are still sent.
				break;
			}
		}
		// The most accurate fresh fix wins (smallest accuracy radius); with none, the cached fix.
		Location best = null;
		// The wait is at most 20 x 500 ms = 10 s.
		for (final Location loc : new Location[] { finder.fusedLocation, finder.gpsLocation, finder.networkLocation }) {
			// Strict <: on equal accuracy the earlier entry wins, in the order fused, gps,
			// network.
			if (loc != null && (best == null || loc.getAccuracy() < best.getAccuracy()))
				best = loc;
		}
		if (best == null)
			best = finder.lastKnownLocation;
		finder.isSearching.set(false);
		finder.sendResult(best, completer);
	}
}
