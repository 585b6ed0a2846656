/*
 * Runs Bluetooth-app background and setup work through a single callback object whose role depends
 * on which interface method is called. For a worker, attachCompleter reads the worker's tags and
 * either starts a location search that later completes the future, or asks ForegroundService to
 * stop. As a database factory, it wraps the framework SQLite helper. As a permission-result
 * callback, it starts a scan or shows a snackbar.
 */
package app.ble

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Observer
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.google.android.material.snackbar.Snackbar
import garlera.app.itag.ForegroundService
import garlera.app.itag.MainActivity
import garlera.app.itag.R
import garlera.app.itag.startWorkWorker

/**
 * One object serves four callback roles; each override but onChanged casts _context to the type
 * its role expects, so it must be built with a matching context for whichever role is used.
 */
class TaskDispatcher(val _context: Any) :
    ActivityResultCallback<Any?>,
    CallbackToFutureAdapter.Resolver<Any?>,
    SupportSQLiteOpenHelper.Factory,
    Observer<Any?> {

    /**
     * Only the location branch touches the completer; the stop-service branch and an exception in
     * the location branch return without completing it here. The returned string is the future's
     * debug label.
     */
    @SuppressLint("MissingPermission")
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        val worker = _context as startWorkWorker

        val workerParams = worker.workerParams

        val context = worker.context

        if (workerParams.tags.contains("getLocationWorkerTag")) { //getting current location
            val mac = workerParams.inputData.keyValueMap["macaddress"]

            // The macaddress value is kept only when it is an array, and non-String elements are
            // dropped; any other value, or a missing key, leaves macs null.
            val macs: Array<String>? = if (mac is Array<*>) {
                mac.filterIsInstance<String>().toTypedArray()
            } else {
                null
            }

            val finder = LocationFinder(context, macs)

            val locationManager = finder.locationManager

            try {
                // All four result fields are cleared before any request starts, so anything the
                // finder holds afterwards comes from the requests below.
                finder.fusedLocation = null
                finder.networkLocation = null
                finder.gpsLocation = null
                finder.lastKnownLocation = null

                if (LocationChecks.canRequestLocation(context)) {
                    // The searching flag is raised before any request is issued.
                    finder.isSearching.set(true)

                    if (locationManager.isProviderEnabled("fused")) {
                        // Each provider that is enabled gets its own one-shot request on the main
                        // executor, with LocationConsumer given 0 for fused, 1 for network and 2
                        // for gps; disabled providers are skipped.
                        locationManager.getCurrentLocation("fused", null, context.mainExecutor, LocationConsumer(finder, 0))
                    }
                    if (locationManager.isProviderEnabled("network")) {
                        locationManager.getCurrentLocation("network", null, context.mainExecutor, LocationConsumer(finder, 1))
                    }
                    if (locationManager.isProviderEnabled("gps")) {
                        locationManager.getCurrentLocation("gps", null, context.mainExecutor, LocationConsumer(finder, 2))
                    }

                    // fall back to the newest cached fix: fused first, then gps, then network
                    if (locationManager.getLastKnownLocation("fused") != null) {
                        finder.lastKnownLocation = locationManager.getLastKnownLocation("fused")
                    } else if (locationManager.getLastKnownLocation("gps") != null) {
                        finder.lastKnownLocation = locationManager.getLastKnownLocation("gps")
                    } else if (locationManager.getLastKnownLocation("network") != null) {
                        finder.lastKnownLocation = locationManager.getLastKnownLocation("network")
                    }

                    // The completer is handed to this thread, so the future is settled there
                    // rather than in this method.
                    LocationResultThread(finder, completer).start()
                } else {
                    // Without location access, the finder reports a null result straight to the
                    // completer.
                    finder.sendResult(null, completer)
                }
            } catch (e: Exception) {
                // failures while requesting locations are ignored
            }
        } else if (workerParams.tags.contains("StopServiceWorkerTag")) { //stopping service
            // The action string tells ForegroundService's onStartCommand that the stop came from a
            // worker.
            val intent = Intent(context, ForegroundService::class.java)
            intent.action = "StopServiceFromWorker_onStartCommand"
            context.startService(intent)
        }

        return "Submitted"
    }

    /**
     * A null or empty name throws IllegalArgumentException. Otherwise the name and callback are
     * copied into a new configuration that stores the database in the no-backup directory, allows
     * data loss on recovery, and is opened by the framework factory.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val context = _context as Context

        val callback = configuration.callback

        val name = configuration.name

        if (name == null || name.isEmpty()) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        } else {
            return FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(context)
                    .name(name)
                    .callback(callback)
                    .noBackupDirectory(true)
                    .allowDataLossOnRecovery(true).build()
            )
        }
    }

    override fun onActivityResult(result: Any?) {
        // The result is treated as a map of permission name to granted flag, and a missing key
        // counts as denied. For example, {BLUETOOTH_CONNECT=true} alone leads to the snackbar.
        val results = result as Map<String, Boolean>

        val activity = _context as MainActivity

        if (results.getOrDefault(
                Manifest.permission.BLUETOOTH_CONNECT,
                false
            ) == true && results.getOrDefault(
                Manifest.permission.BLUETOOTH_SCAN,
                false
            ) == true
        ) {
            activity.startScan()
        } else {
            val snackbar = Snackbar.make(activity.rootLayout, 2131820773, Snackbar.LENGTH_LONG)
            // The snackbar's settings action is handled by SnackbarAction with the activity and 1.
            snackbar.setAction(R.string.settings_action, SnackbarAction(activity, 1))
            snackbar.show()
        }
    }

    /**
     * Values observed here are ignored.
     */
    override fun onChanged(value: Any?) {
    }
}
