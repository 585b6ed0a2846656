/*
 * Counts steps from the step-counter sensor and keeps them in one row of the step log in
 * TrackingDatabase. getInstance creates the single instance and stores the sensor, start time and
 * context in static fields. start registers the listener and writes the first row. Each sensor
 * event updates the running count, and when enough steps and time have passed it schedules a
 * ListRefreshRunnable with code 9 on the main thread. save inserts the row the first time and
 * updates that same row after that.
 */
package app.itag.tracking;

import app.ble.ListRefreshRunnable;
import app.ble.TrackingDatabase;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StepCounter implements SensorEventListener
{
	public static volatile StepCounter instance;
	public static ContextWrapper ctx;
	public final AtomicBoolean active;
	public volatile long steps;
	public final Handler handler;
	public volatile long lastSaveTime;
	public long baseSteps;
	public volatile long lastSavedSteps;
	public static long startTime;
	public static SensorManager sensorManager;
	public static Sensor stepSensor;
	public long rowId;
	public StepCounter()
	{
		// A baseSteps of 0 marks that no reading has arrived yet, so the first sensor value
		// becomes the baseline.
		rowId = 0l;
		steps = baseSteps = 0l;
		lastSaveTime = System.currentTimeMillis();
		lastSavedSteps = 0l;
		active = new AtomicBoolean(false);
		handler = new Handler(Looper.getMainLooper());
		// only one instance may exist
		if (instance != null)
		{
			throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
		}
	}

	public final synchronized void start()
	{
		// Without a step-counter sensor, start does nothing and active stays false.
		if (instance != null && sensorManager != null && stepSensor != null)
		{
			sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
			// This save runs before any sensor event, so it writes a row with 0 steps and sets
			// rowId.
			save(ctx);
			active.set(true);
		}
	}

	public final synchronized void save(final ContextWrapper ctx)
	{
		// The database handle is closed after each save. Any exception is swallowed and leaves
		// rowId and lastSavedSteps unchanged, so the next save tries again.
		try (final TrackingDatabase db = TrackingDatabase.getInstance(ctx))
		{
			final long endTime = System.currentTimeMillis();
			// A rowId of 0 means no row exists yet, so trimStepLog runs only right before that
			// first insert.
			if (rowId == 0l)
			{
				db.trimStepLog();
				rowId = db.insertStepRecord(startTime, endTime, steps);
			}
			else
			{
				db.updateStepRecord(rowId, endTime, steps);
			}
			lastSavedSteps = steps;
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public final void onSensorChanged(final SensorEvent event)
	{
		final float[] values = event.values;
		if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER)
		{
			if (baseSteps == 0l)
			{
				// The sensor reports total steps since boot, so steps are counted from the first
				// value: a first reading of 10000 and a later one of 10250 give 250.
				baseSteps = (long) values[0];
			}
			steps = (long) values[0] - baseSteps;
			final long MULTISAVE_INTERVAL = 300000l;
			// Both conditions must hold: more than 15 steps beyond the last saved count, and more
			// than 300000 ms (five minutes) since lastSaveTime. lastSaveTime is set here when the
			// refresh is scheduled, not in save.
			if (steps - lastSavedSteps > 15 && System.currentTimeMillis() - lastSaveTime > MULTISAVE_INTERVAL)
			{
				lastSaveTime = System.currentTimeMillis();
				handler.postDelayed(new ListRefreshRunnable(9, this), 10000l);
			}
		}
	}

	public static synchronized StepCounter getInstance(final ContextWrapper ctx)
	{
		if (instance == null)
		{
			sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
			stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			instance = new StepCounter();
			// startTime becomes the start time of the stored row when save inserts it.
			startTime = System.currentTimeMillis();
			StepCounter.ctx = ctx;
		}
		return instance;
	}
}
