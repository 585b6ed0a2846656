package garlera.app.itag.Auto;

import garlera.app.itag.R;

import D0.n_2;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import androidx.car.app.f_2;
import androidx.car.app.utils.h_2;
import androidx.car.app.v_2;
import androidx.lifecycle.d_2;
import androidx.lifecycle.s_2;

/**
 * Lifecycle observer for AutoDevicesScreen that manages its executor, receiver, list limit and
 * Bluetooth adapter.
 */
class AAutoDevicesScreen$1 implements d_2 {
	public final AutoDevicesScreen screen$;

	public AAutoDevicesScreen$1(AutoDevicesScreen screen) {
		screen$ = screen;
	}

	@Override
	public final void a(s_2 owner) {
	}
	@Override
	public final void b(s_2 owner) {
	}
	@Override
	public final void c(s_2 owner) {
		// Shuts the refresh executor down, so the screen's later submits are skipped.
		if (screen$.executor != null && !screen$.executor.isShutdown()) {
			screen$.executor.shutdown();
		}
	}
	@Override
	public final void d(s_2 owner) {

		// Must pair with the registration in f. Unregistering without a matching register throws
		// IllegalArgumentException.
		screen$.context.unregisterReceiver(screen$.deviceReceiver);
	}

	@Override
	public final void e(s_2 owner) {
		screen$.context.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE);

		Integer listLimit;
		androidx.car.app.constraints.a_2 constraintManager = (androidx.car.app.constraints.a_2) screen$.carContext.b(androidx.car.app.constraints.a_2.class);
		try {
			// lets the checked RemoteException be caught
			if (false) {
				throw (RemoteException) null;
			}
			v_2 host = constraintManager.b;
			n_2 hostCall = new n_2(7);
			listLimit = (Integer) h_2.e("getContentLimit", new f_2(host, 3, hostCall));
		} catch (RemoteException e) {
			Log.w("CarApp", "Failed to retrieve list limit from the host, using defaults", e);
			listLimit = null;
		}

		// Falls back to the resource default when the host call fails.
		if (listLimit != null) {
			screen$.listLimit = listLimit;
		} else {
			screen$.listLimit = constraintManager.a.getResources().getInteger(R.integer.template_host_max_list_item_limit_default);
		}

		BluetoothManager bluetoothManager = (BluetoothManager) screen$.context.getSystemService(Context.BLUETOOTH_SERVICE);
		screen$.bluetoothAdapter = bluetoothManager.getAdapter();

	}
	@Override
	public final void f(s_2 owner) {
		//receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("INTENTACTION_CONNECTED_IN_FOREGROUND");
		filter.addAction("INTENTACTION_DISCONNECTED_IN_FOREGROUND");
		filter.addAction("INTENTACTION_CLOSED_IN_FOREGROUND");
		filter.addAction("INTENTACTION_UNABLE_TO_CONNECT_IN_FOREGROUND");
		filter.addAction("INTENTACTION_STOPSERVICE_IN_FOREGROUND");
		filter.addAction("INTENTACTION_PAIREDDEVICELIST_CHANGED");
		// From API 33 an explicit export flag is required for dynamically registered receivers.
		if (Build.VERSION.SDK_INT >= 33) {
			screen$.context.registerReceiver(screen$.deviceReceiver, filter, 0x00000004);
		} else {
			screen$.context.registerReceiver(screen$.deviceReceiver, filter);
		}

	}
}
