/*
 * Handles the refresh action shown when Bluetooth permissions are missing. If the phone is
 * interactive and both the keyguard and the device report locked, it only shows a locked toast.
 * Otherwise it shows a refreshing toast and asks the car host to request the Bluetooth
 * permissions, with a RefreshCallback bound to the screen receiving the result.
 */
package garlera.app.itag.Auto;

import garlera.app.itag.R;

import app.ble.BleUtils;
import app.ble.RefreshCallback;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import androidx.car.app.CarToast;
import androidx.car.app.model.OnClickListener;

import java.util.Arrays;
import java.util.List;

public final class RefreshDevicesClickListener implements OnClickListener {
	public final AutoDevicesScreen screen;

	public RefreshDevicesClickListener(AutoDevicesScreen screen)
	{
		this.screen = screen;
	}

	@Override
	public final void onClick()
	{
		{
			//keyguardのon/off状態チェック
			PowerManager powerManager = (PowerManager) screen.context.getSystemService(Context.POWER_SERVICE);
			KeyguardManager keyguardManager = (KeyguardManager) screen.context.getSystemService(Context.KEYGUARD_SERVICE);
			// All three must hold; with the phone screen off, or unlocked, the click goes on to
			// the permission request.
			if (powerManager.isInteractive() && keyguardManager.isKeyguardLocked() && keyguardManager.isDeviceLocked()) {
				CarToast.makeText(screen.context, R.string.autoscreen_list_message_locked, CarToast.LENGTH_SHORT).show();

			} else {

				List<String> bluetoothPermissions = Arrays.asList(BleUtils.getBluetoothPermissions());

				CarToast.makeText(screen.context, R.string.autoscreen_list_refreshing, CarToast.LENGTH_SHORT).show();
				// The host shows the permission prompt and passes the granted and rejected lists
				// to the callback.
				screen.context.requestPermissions(bluetoothPermissions, new RefreshCallback(screen));
			}

		}
	}
}
