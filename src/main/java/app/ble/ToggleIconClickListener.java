/*
 * Toggles the alert on a connected tag. It finds the live device by MAC address and writes alert
 * level 1 if the stored level is 0, or 0 otherwise. On success it swaps the button icon to match,
 * while a failed write shows a snackbar and keeps the icon. A disconnected tag, or one without a
 * GATT handle, is ignored.
 */
package app.ble;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import garlera.app.itag.R;
import com.google.android.material.snackbar.Snackbar;

public final class ToggleIconClickListener implements View.OnClickListener
{
	public final DeviceListAdapter tagManager;
	public final MaterialButton toggleButton;
	public final PairedDevice tag;

	public ToggleIconClickListener(DeviceListAdapter tagManager, PairedDevice tag, MaterialButton toggleButton)
	{
		this.tagManager = tagManager;
		this.tag = tag;
		this.toggleButton = toggleButton;
	}

	@Override
	public void onClick(View view)
	{
		if (DeviceListAdapter.isConnected(this.tag))
		{
			PairedDevice tag = BleUtils.connectedDevices.get(this.tag.macAddress);
			if (tag != null && tag.getGatt() != null)
			{
				boolean success;
				// The alert level written follows the stored alert level, not what the icon currently
				// shows.
				if (tag.alertLevel.get() == 0)
				{
					// For example, a stored level of 0 writes 1 and shows the turn-off icon, while
					// a stored level of 2 writes 0 and shows the turn-on icon.
					success = BleUtils.writeAlertLevel(tag.getGatt(), 1, this.tagManager.activity);
					if (success)
						this.toggleButton.setIconResource(R.drawable.ic_turn_off);
				}
				else
				{
					success = BleUtils.writeAlertLevel(tag.getGatt(), 0, this.tagManager.activity);
					if (success)
						this.toggleButton.setIconResource(R.drawable.ic_turn_on);
				}
				if (!success)
				{
					// failure to write alert level - warn user
					View rootView = this.tagManager.activity.findViewById(R.id.rootLayout);
					String text = this.tagManager.activity.getString(R.string.failed_to_alert_tag);
					Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();
				}
			}
		}
	}
}
