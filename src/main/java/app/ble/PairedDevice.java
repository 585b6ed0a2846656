/*
 * Holds one paired Bluetooth LE device: its name and MAC address, an optional last known location,
 * and mutable connection state (a GATT handle plus atomic connected, reconnecting and alert level
 * values) that several threads can read and set without extra locking.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class PairedDevice {

	public final String name;
	public final String macAddress;
	public final Double latitude;
	public final Double longitude;
	public final Float accuracy;
	public final Long locTime;

	public BluetoothGatt gatt = null;

	public final AtomicBoolean connected = new AtomicBoolean(false);
	public final AtomicBoolean reconnecting = new AtomicBoolean(false);
	public final AtomicInteger alertLevel = new AtomicInteger(0);

	public PairedDevice(final String deviceName, final String macAddr,
											final Double latitude, final Double longitude, final Float accuracy,
											final Long locTime) {
		name = deviceName;
		macAddress = macAddr;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.locTime = locTime;
	}

	/**
	 * Used when no location is known yet; all four location fields stay null.
	 */
	public PairedDevice(final String deviceName, final String macAddr) {
		name = deviceName;
		macAddress = macAddr;
		latitude = null;
		longitude = null;
		accuracy = null;
		locTime = null;
	}

	public final synchronized BluetoothGatt getGatt() {
		return gatt;
	}
}
