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
import garlera.app.itag.Auto.AutoDevicesScreen
import garlera.app.itag.ForegroundService
import garlera.app.itag.MainActivity
import garlera.app.itag.R
import garlera.app.itag.startWorkWorker

/**
 * One object serves four callback roles; each override casts _context to the type its role
 * expects, so it must be built with a matching context for whichever role is used.
 */
class TaskDispatcher(val _context: Any) :
    ActivityResultCallback<Any?>,
    CallbackToFutureAdapter.Resolver<Any?>,
    SupportSQLiteOpenHelper.Factory,
    Observer<Any?> {

    @SuppressLint("MissingPermission")
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        val be = _context as startWorkWorker

        val wmp = be.workerParams

        val context = be.context

        if (wmp.tags.contains("getLocationWorkerTag")) { //getting current location
            val mac = wmp.inputData.keyValueMap["macaddress"]

            val macarr: Array<String>? = if (mac is Array<*>) {
                mac.filterIsInstance<String>().toTypedArray()
            } else {
                null
            }

            val fwc = LocationFinder(context, macarr)

            val finderContext = fwc.context

            val locationManager = fwc.locationManager

            try {
                // Clearing all four fields lets the result thread tell fresh fixes from ones left
                // by an earlier run.
                fwc.fusedLocation = null
                fwc.networkLocation = null
                fwc.gpsLocation = null
                fwc.lastKnownLocation = null

                if (LocationChecks.canRequestLocation(finderContext)) {
                    // Set before any request is issued, so a consumer firing early on the main
                    // executor already sees the search as active.
                    fwc.isSearching.set(true)

                    if (locationManager.isProviderEnabled("fused")) {
                        // The integer tags each consumer with its provider: 0 fused, 1 network, 2
                        // gps.
                        locationManager.getCurrentLocation("fused", null, finderContext.mainExecutor, LocationConsumer(fwc, 0))
                    }
                    if (locationManager.isProviderEnabled("network")) {
                        locationManager.getCurrentLocation("network", null, finderContext.mainExecutor, LocationConsumer(fwc, 1))
                    }
                    if (locationManager.isProviderEnabled("gps")) {
                        locationManager.getCurrentLocation("gps", null, finderContext.mainExecutor, LocationConsumer(fwc, 2))
                    }

                    // fall back to the newest cached fix: fused first, then gps, then network
                    if (locationManager.getLastKnownLocation("fused") != null) {
                        fwc.lastKnownLocation = locationManager.getLastKnownLocation("fused")
                    } else if (locationManager.getLastKnownLocation("gps") != null) {
                        fwc.lastKnownLocation = locationManager.getLastKnownLocation("gps")
                    } else if (locationManager.getLastKnownLocation("network") != null) {
                        fwc.lastKnownLocation = locationManager.getLastKnownLocation("network")
                    }

                    // The future is completed later by this thread, not here; the returned
                    // "Submitted" is only a label for the pending work.
                    LocationResultThread(fwc, completer).start()
                } else {
                    // Without location permission the completer is resolved at once with no
                    // location.
                    fwc.sendResult(null, completer)
                }
            } catch (e: Exception) {
                // failures while requesting locations are ignored
            }
        } else if (wmp.tags.contains("StopServiceWorkerTag")) { //stopping service
            val ser = Intent(context, ForegroundService::class.java)
            ser.action = "StopServiceFromWorker_onStartCommand"
            context.startService(ser)
        }

        return "Submitted"
    }

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val con = _context as Context

        val config = configuration

        val d = config.callback

        val deds = config.name

        // An empty name is rejected as well as null, since the helper is opened in the no-backup
        // directory and needs a file name.
        if (deds == null || deds.isEmpty()) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        } else {
            return FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(con)
                    .name(deds)
                    .callback(d)
                    .noBackupDirectory(true)
                    .allowDataLossOnRecovery(true).build()
            )
        }
    }

    override fun onActivityResult(p: Any?) {
        val po = p as Map<String, Boolean>

        val mActivity = _context as MainActivity

        // Scanning starts only when both connect and scan permissions were granted; a missing
        // entry counts as denied.
        if (po.getOrDefault(
                Manifest.permission.BLUETOOTH_CONNECT,
                false
            ) == true && po.getOrDefault(
                Manifest.permission.BLUETOOTH_SCAN,
                false
            ) == true
        ) {
            mActivity.startScan()
        } else {
            val c = Snackbar.make(mActivity.rootLayout, 2131820773, 0)
            c.setAction(R.string.settings_action, SnackbarAction(mActivity, 1))
            c.show()
        }
    }

    override fun onChanged(o: Any?) {
        val p = o as Int

        _context as AutoDevicesScreen
    }
}
