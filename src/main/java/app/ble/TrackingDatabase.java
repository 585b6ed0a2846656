/*
 * Stores paired devices and a step count log in a SQLite database through one shared helper.
 * getInstance must be called first, because every data method reaches the database through the
 * static instance rather than through this. Each of those methods is synchronized, opens the
 * writable database, runs one statement and closes the database in its finally block, so calls run
 * one at a time and none keeps a connection open between calls. Most failures are swallowed and
 * reported as null, false or 0, or not reported at all.
 */
package app.ble;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.itag.tracking.StepRecord;

import java.util.ArrayList;

public final class TrackingDatabase extends SQLiteOpenHelper {

	/**
	 * The single helper created by getInstance; the data methods read it directly, so it must be
	 * set before any of them runs.
	 */
	public static volatile TrackingDatabase instance;

	public TrackingDatabase(final Context context, final String name,
													 final SQLiteDatabase.CursorFactory factory,
													 final int version) {
		super(context, name, factory, version);
	}

	public static synchronized TrackingDatabase getInstance(final Context context) {
		if(instance == null) {
			// Uses the application context so the helper outlives any single Activity; version 2
			// makes SQLite call onUpgrade for a database created at version 1.
			instance = new TrackingDatabase(context.getApplicationContext(), "itagdatabase.db", null, 2);
		}
		return instance;
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
		// macaddress is UNIQUE with NOCASE collation, so inserting an address that differs from a
		// stored one only in letter case fails; the location columns allow NULL until
		// updateDeviceLocation fills them.
		db.execSQL("create table paireddevices (_ID INTEGER PRIMARY KEY AUTOINCREMENT , devicename TEXT NOT NULL DEFAULT '', macaddress TEXT UNIQUE NOT NULL COLLATE NOCASE, latitude REAL , longitude REAL , accuracy REAL , loctime INTEGER )");
		db.execSQL("create table stepcountlog (_ID INTEGER PRIMARY KEY AUTOINCREMENT , starttime INTEGER , endtime INTEGER , stepcount INTEGER )");
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Only version 1 lacks stepcountlog, so upgrading from 1 to 2 creates it and leaves
		// paireddevices and its rows untouched; any other old version changes nothing.
		if(oldVersion == 1) {
			db.execSQL("create table stepcountlog (_ID INTEGER PRIMARY KEY AUTOINCREMENT , starttime INTEGER , endtime INTEGER , stepcount INTEGER )");
		}
	}

	/**
	 * Returns every paired device with the most recent location time first, so a device inserted
	 * with loctime 0 sorts after any that have a location. Returns null, not an empty list, when
	 * the table is empty or the query fails.
	 */
	public final synchronized ArrayList<PairedDevice> getPairedDevices() {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM paireddevices ORDER BY loctime DESC", new String[] {});
			if( cursor.getCount() > 0 ) {

				final int rowCount = cursor.getCount();

				final ArrayList<PairedDevice> devices = new ArrayList<PairedDevice>(rowCount);
				cursor.moveToFirst();
				while( !cursor.isAfterLast() ) {
					cursor.getLong(cursor.getColumnIndex("_ID"));
					final String deviceName = cursor.getString(cursor.getColumnIndex("devicename"));
					final String macAddress = cursor.getString(cursor.getColumnIndex("macaddress"));
					final Double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					final Double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					final Float accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
					final Long locTime = cursor.getLong(cursor.getColumnIndex("loctime"));

					final PairedDevice device = new PairedDevice(deviceName, macAddress,
																											 latitude, longitude, accuracy, locTime);
					devices.add(device);
					cursor.moveToNext();
				}
				return devices;
			}

			return null;

		} catch (final Exception ex) {

			return null;

		} finally {

			if( cursor != null && !cursor.isClosed() )
				cursor.close();

			if( db != null && db.isOpen() )
				db.close();
		}
	}

	/**
	 * Returns the device with this address, or null when none matches or the query fails.
	 */
	public final synchronized PairedDevice getPairedDevice( String macAddr ) {
		PairedDevice out = null;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			// Stored addresses are trimmed before comparison but macAddr is not, so it must be
			// passed without surrounding spaces; LIMIT 1 means at most one row is read.
			cursor = db.rawQuery("SELECT * FROM paireddevices WHERE TRIM(macaddress)=? LIMIT 1", new String[] { macAddr });
			if( cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				cursor.getLong(cursor.getColumnIndex("_ID"));
				final String deviceName = cursor.getString(cursor.getColumnIndex("devicename"));
				final String macAddress = cursor.getString(cursor.getColumnIndex("macaddress"));
				final Double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				final Double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				final Float accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
				final Long locTime = cursor.getLong(cursor.getColumnIndex("loctime"));

				out = new PairedDevice(deviceName, macAddress,
															 latitude, longitude, accuracy, locTime);
			}

		} catch (final Exception ex) {
			return null;
		} finally {
			if( cursor != null && !cursor.isClosed() )
				cursor.close();

			if( db != null && db.isOpen() )
				db.close();
		}
		return out;
	}

	/**
	 * True only when exactly one stored address, after trimming, equals macAddr; no match or any
	 * exception gives false.
	 */
	public final synchronized boolean hasPairedDevice(final String macAddr) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			cursor = db.rawQuery("SELECT count(_ID) FROM paireddevices WHERE TRIM(macaddress)=?", new String[] { macAddr });
			// A count query always yields exactly one row, so column 0 is read without checking
			// getCount.
			cursor.moveToFirst();
			final int result = cursor.getInt(0);
			return result == 1;

		} catch (final Exception ex) {
			return false;
		} finally {
			if( cursor != null && !cursor.isClosed() )
				cursor.close();

			if( db != null && db.isOpen() )
				db.close();
		}
	}

	public final synchronized boolean renameDevice(final String macAddress, final String newName) {

		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			statement = db.compileStatement("UPDATE paireddevices SET devicename=? WHERE TRIM(macaddress)=?");
			statement.bindString(1, newName);
			statement.bindString(2, macAddress);

			final int res = statement.executeUpdateDelete();
			// executeUpdateDelete returns the number of changed rows, which is never negative, so
			// this is true even when no row matched; only an exception gives false.
			return res >= 0;

		} catch (final Exception ex) {
			return false;
		} finally {
			if( statement != null ) {
				statement.clearBindings();
				statement.close();
			}
			if( db != null && db.isOpen() ) {
				// Ends any transaction still open on this connection before closing it; no method
				// in this class starts one.
				if( db.inTransaction() )
					db.endTransaction();
				db.close();
			}
		}
	}

	public final synchronized void updateDeviceLocation(final String macAddress, final Double latitude,
																											final Double longitude, final Float accuracy,
																											final Long timestamp) {

		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			statement = db.compileStatement("UPDATE paireddevices SET latitude=?,longitude=?,accuracy=?,loctime=? WHERE TRIM(macaddress)=?");
			// The wrapper arguments are unboxed when bound, so a null latitude, longitude,
			// accuracy or timestamp throws, the catch absorbs it and no row changes; the caller
			// learns nothing either way.
			statement.bindDouble(1, latitude);
			statement.bindDouble(2, longitude);
			statement.bindDouble(3, accuracy.floatValue());
			statement.bindLong(4, timestamp);
			statement.bindString(5, macAddress);

			statement.executeUpdateDelete();
		} catch (final Exception ex) {
		} finally {
			if( statement != null ) {
				statement.clearBindings();
				statement.close();
			}
			if( db != null && db.isOpen() ) {
				if( db.inTransaction() )
					db.endTransaction();
				db.close();
			}
		}
	}

	public final synchronized long insertPairedDevice(final String deviceName, final String macAddress) {

		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			// loctime starts at 0 rather than NULL, and the location columns stay NULL until
			// updateDeviceLocation runs.
			statement = db.compileStatement("INSERT INTO paireddevices(_ID,devicename,macaddress,loctime) VALUES (null,?,?,?)");
			statement.bindString(1, deviceName);
			statement.bindString(2, macAddress);
			statement.bindLong(3, 0);

			final long id = statement.executeInsert();

			// executeInsert returns the new row id, or -1 when the insert fails without throwing;
			// that case maps to 0 here.
			if( id > 0 )
				return id;

			// Error
			return 0;

		} catch (final SQLiteException ex) {
			// A duplicate address violates the UNIQUE constraint and throws
			// SQLiteConstraintException, a subclass of SQLiteException, which lands here as 0;
			// other exception types, such as bindString rejecting a null name, propagate to the
			// caller.
			return 0;
		} finally {
			if( statement != null ) {
				statement.clearBindings();
				statement.close();
			}
			if( db != null && db.isOpen() ) {
				if( db.inTransaction() )
					db.endTransaction();
				db.close();
			}
		}
	}

	public final synchronized boolean deletePairedDevice(final String macAddress) {

		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			statement = db.compileStatement("DELETE FROM paireddevices WHERE TRIM(macaddress)=?");
			statement.bindString(1, macAddress);

			final int res = statement.executeUpdateDelete();

			// True whenever the statement runs, including when nothing was deleted.
			return res >= 0;

		} catch (final Exception ex) {
					return false;
		} finally {
			if( statement != null ) {
				statement.clearBindings();
				statement.close();
			}
			if( db != null && db.isOpen() ) {
				if( db.inTransaction() )
					db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Returns the new autoincrement row id, which starts at 1, so 0 can mark failure.
	 */
	public final synchronized long insertStepRecord(final long startTime, final long endTime, final long stepCount) {

		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			statement = db.compileStatement("INSERT INTO stepcountlog(_ID,starttime,endtime,stepcount) VALUES (null,?,?,?)");
			statement.bindLong(1, startTime);
			statement.bindLong(2, endTime);
			statement.bindLong(3, stepCount);

			final long id = statement.executeInsert();

			statement.clearBindings();
			statement.close();

			if( id > 0 ) {
				return id;
			}

			// Error
			return 0;

		} catch (final SQLiteException ex) {
			return 0;
		} finally {
			if( statement != null ) {
				statement.clearBindings();
				statement.close();
			}
			if( db != null && db.isOpen() ) {
				if( db.inTransaction() )
					db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * rowId is matched against _ID, so it must be the row id returned by insertStepRecord.
	 */
	public final synchronized void updateStepRecord(final long rowId, final long endTime,
																									final long stepCount) {

		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			// Only endtime and stepcount change; starttime keeps its inserted value, and a rowId
			// that matches no row changes nothing without error.
			statement = db.compileStatement("UPDATE stepcountlog SET endtime=?,stepcount=? WHERE _ID=?");
			statement.bindLong(1, endTime);
			statement.bindLong(2, stepCount);
			statement.bindLong(3, rowId);

			statement.executeUpdateDelete();
		} catch (final Exception ex) {
		} finally {
			if( statement != null ) {
				statement.clearBindings();
				statement.close();
			}
			if( db != null && db.isOpen() ) {
				if( db.inTransaction() )
					db.endTransaction();
				db.close();
			}
		}
	}

	public final synchronized ArrayList<StepRecord> getStepRecords() {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			// Returns all step records with the latest endtime first, or null when the log is
			// empty or the query fails.
			cursor = db.rawQuery("SELECT * FROM stepcountlog ORDER BY endtime DESC", new String[] {});
			if( cursor.getCount() > 0 ) {

				final int rowCount = cursor.getCount();

				final ArrayList<StepRecord> data = new ArrayList<StepRecord>(rowCount);
				cursor.moveToFirst();
				while( !cursor.isAfterLast() ) {
					// The row id is handed back as rowId so updateStepRecord and
					// deleteStepRecords can address the same row.
					final long rowId = cursor.getLong(cursor.getColumnIndex("_ID"));
					final long startTime = cursor.getLong(cursor.getColumnIndex("starttime"));
					final long endTime = cursor.getLong(cursor.getColumnIndex("endtime"));
					final long stepCount = cursor.getLong(cursor.getColumnIndex("stepcount"));

					final StepRecord record = new StepRecord();
					record.rowId = rowId;
					record.startTime = startTime;
					record.endTime = endTime;
					record.steps = stepCount;

					data.add(record);
					cursor.moveToNext();
				}
				return data;
			}

		} catch (final Exception ex) {

		} finally {
			if( cursor != null && !cursor.isClosed() )
				cursor.close();

			if( db != null && db.isOpen() )
				db.close();
		}
		return null;
	}

	public final synchronized void deleteStepRecords(final String rowIds) {

		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			// rowIds is placed into the IN list as written rather than bound, so it must be a
			// comma-separated list of ids such as "3,7,12"; malformed text makes compileStatement
			// throw, and the catch ignores it.
			statement = db.compileStatement("DELETE FROM stepcountlog WHERE _ID IN (" + rowIds + ")");
			statement.executeUpdateDelete();
		} catch (final Exception ex) {
		} finally {
			if( statement != null ) {
				statement.clearBindings();
				statement.close();
			}
			if( db != null && db.isOpen() ) {
				if( db.inTransaction() )
					db.endTransaction();
				db.close();
			}
		}
	}

	// Keeps only the 99 newest step log entries
	public final synchronized void trimStepLog() {

		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		try {
			db = instance.getWritableDatabase();
			// Newest means highest _ID, that is most recently inserted, not latest endtime; with
			// 150 rows whose ids run from 1 to 150, ids 1 to 51 are deleted and 52 to 150 remain.
			statement = db.compileStatement("DELETE FROM stepcountlog where _ID NOT IN (SELECT _ID from stepcountlog ORDER BY _ID DESC LIMIT ?)");
			statement.bindLong(1, 99);

			statement.executeUpdateDelete();

		} catch (final Exception ex) {
		} finally {
			if( statement != null ) {
				statement.clearBindings();
				statement.close();
			}
			if( db != null && db.isOpen() ) {
				if( db.inTransaction() )
					db.endTransaction();
				db.close();
			}
		}
	}
}
