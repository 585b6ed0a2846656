/*
 * Ties the device screen's setup and teardown to its lifecycle. onCreate reads the host's list
 * item limit, falls back to a resource default when the host call throws RemoteException, and
 * stores the Bluetooth adapter. onStart registers the screen's receiver for six app broadcast
 * actions, onStop unregisters it, and onDestroy shuts down the refresh executor. onResume and
 * onPause do nothing.
 */
package garlera.app.itag.Auto;

import garlera.app.itag.R;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import androidx.car.app.constraints.ConstraintManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

class AutoDevicesScreenObserver implements DefaultLifecycleObserver {
	public final AutoDevicesScreen screen;

	public AutoDevicesScreenObserver(AutoDevicesScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onResume(LifecycleOwner owner) {
	}
	@Override
	public final void onPause(LifecycleOwner owner) {
	}
	@Override
	public final void onDestroy(LifecycleOwner owner) {
		// shutdown lets an already submitted refresh job finish but rejects new ones, and
		// onGetTemplate tests isShutdown before submitting.
		if (screen.executor != null && !screen.executor.isShutdown()) {
			screen.executor.shutdown();
		}
	}
	@Override
	public final void onStop(LifecycleOwner owner) {

		// Must pair with the registration in onStart. Unregistering without a matching register throws
		// IllegalArgumentException.
		screen.context.unregisterReceiver(screen.deviceReceiver);
	}

	@Override
	public final void onCreate(LifecycleOwner owner) {
		screen.context.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE);

		Integer listLimit;
		ConstraintManager constraintManager = screen.carContext.getCarService(ConstraintManager.class);
		try {
			// lets the checked RemoteException be caught
			if (false) {
				throw (RemoteException) null;
			}
			// Asks the host how many list items a template may hold, which onGetTemplate later
			// caps at six.
			listLimit = constraintManager.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
		} catch (RemoteException e) {
			Log.w("CarApp", "Failed to retrieve list limit from the host, using defaults", e);
			listLimit = null;
		}

		if (listLimit != null) {
			screen.listLimit = listLimit;
		} else {
			// A null limit, set only in the catch, selects the app's resource default instead.
			screen.listLimit = screen.carContext.getResources().getInteger(R.integer.template_host_max_list_item_limit_default);
		}

		BluetoothManager bluetoothManager = (BluetoothManager) screen.context.getSystemService(Context.BLUETOOTH_SERVICE);
		screen.bluetoothAdapter = bluetoothManager.getAdapter();

	}
	@Override
	public final void onStart(LifecycleOwner owner) {
		//receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("INTENTACTION_CONNECTED_IN_FOREGROUND");
		filter.addAction("INTENTACTION_DISCONNECTED_IN_FOREGROUND");
		filter.addAction("INTENTACTION_CLOSED_IN_FOREGROUND");
		filter.addAction("INTENTACTION_UNABLE_TO_CONNECT_IN_FOREGROUND");
		filter.addAction("INTENTACTION_STOPSERVICE_IN_FOREGROUND");
		filter.addAction("INTENTACTION_PAIREDDEVICELIST_CHANGED");
		// From API 33 a runtime receiver must be declared exported or not; RECEIVER_NOT_EXPORTED
		// limits delivery to broadcasts from this app, such as the package-scoped one doWorkWorker
		// sends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			screen.context.registerReceiver(screen.deviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			screen.context.registerReceiver(screen.deviceReceiver, filter);
		}

	}
}
