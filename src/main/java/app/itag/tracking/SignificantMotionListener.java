/*
 * Holds the one-shot significant-motion trigger sensor as a single shared instance tied to a
 * ForegroundService. getInstance builds it once and keeps the sensor manager, sensor and service
 * in static fields. start arms the trigger, and stop cancels it and clears the instance, so a
 * later getInstance builds a fresh listener. A trigger whose first value is 1 posts a
 * ListRefreshRunnable with code 6 to the main thread.
 */
package app.itag.tracking;

import app.ble.ListRefreshRunnable;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Handler;
import android.os.Looper;

import garlera.app.itag.ForegroundService;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SignificantMotionListener extends TriggerEventListener
{
	public static volatile SignificantMotionListener instance;
	public static ForegroundService service;
	public static SensorManager sensorManager;
	public static Sensor sensor;
	public AtomicBoolean active;
	public long timestamp;

	public final synchronized void stop()
	{
		// sensor is null on a device with no significant-motion sensor, and then both stop and
		// start do nothing.
		if (instance != null && sensor != null)
		{
			sensorManager.cancelTriggerSensor(this, sensor);
			active.set(false);
			// Once instance is null, calling start on this same object no longer arms the sensor.
			instance = null;
		}
	}

	public final synchronized void start()
	{
		if (instance != null && sensor != null)
		{
			// requestTriggerSensor returns false when it cannot arm the sensor, and active then
			// stays false.
			if (sensorManager.requestTriggerSensor(this, sensor))
			{
				active.set(true);
			}
		}
	}

	public static synchronized SignificantMotionListener getInstance(final ForegroundService service)
	{
		if (instance == null)
		{
			sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
			final SignificantMotionListener listener = new SignificantMotionListener();
			listener.timestamp = System.currentTimeMillis();
			listener.active = new AtomicBoolean(false);
			if (instance != null)
			{
				throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
			}
			instance = listener;
			SignificantMotionListener.service = service;
		}
		return instance;
	}

	@Override
	public final void onTrigger(final TriggerEvent event)
	{
		// The handler is bound to the main looper, so the refresh runs on the UI thread rather
		// than the thread that delivered the sensor event.
		final Handler handler = new Handler(Looper.getMainLooper());// Perform action on main thread
		if (event.values[0] == 1.0F)
		{
			handler.post(new ListRefreshRunnable(6, this));
		}
	}
}
