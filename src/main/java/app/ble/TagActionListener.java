/*
 * Routes a click to one of several tag actions chosen by an integer action id, and owner and
 * payload are cast to suit that id. Ids 0 and 1 need a connected tag and use the GATT handle held
 * in BleUtils.connectedDevices to request an RSSI or battery-level read. Those results arrive
 * asynchronously through the connection's BluetoothGattCallback. Ids 2 to 5 act only on a
 * disconnected tag: they open its location history, confirm deletion through DialogChoiceListener,
 * rename it through RenameDialogListener, or show stored details from TrackingDatabase. Any other
 * id expects a SettingsActivity owner and an ActivityResultLauncher payload, and opens the system
 * ringtone picker.
 */
package app.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import garlera.app.itag.MainActivity;
import garlera.app.itag.R;
import garlera.app.itag.SettingsActivity;
import androidx.activity.result.ActivityResultLauncher;
import com.google.android.material.snackbar.Snackbar;

import java.text.NumberFormat;

public final class TagActionListener implements View.OnClickListener
{
	/**
	 * owner and payload are untyped, and each case casts them, so an actionId that does not match
	 * the objects passed throws ClassCastException.
	 */
	public final Object owner;
	public final Object payload;
	public final int actionId;

	public TagActionListener(Object owner, int actionId, Object payload)
	{
		this.actionId = actionId;
		this.owner = owner;
		this.payload = payload;
	}

	@Override
	public void onClick(View v)
	{
		switch (actionId)
		{
			case 0: {
				DeviceListAdapter tagManager = (DeviceListAdapter)owner;
				PairedDevice tag = (PairedDevice)payload;
				if (DeviceListAdapter.isConnected(tag))
				{
					// The payload is the list's copy, so the live device with the GATT handle is
					// looked up by MAC address. That lookup can return null, which is why it is
					// tested.
					PairedDevice tagObj = BleUtils.connectedDevices.get(tag.macAddress);
					if (tagObj != null && tagObj.getGatt() != null && BleUtils.hasBluetoothPermissions(tagManager.activity))
						tagObj.getGatt().readRemoteRssi();
				}
				return;
			}
			case 1: {
				DeviceListAdapter tagManager = (DeviceListAdapter)owner;
				PairedDevice tag = (PairedDevice)payload;
				if (DeviceListAdapter.isConnected(tag))
				{
					PairedDevice tagObj = BleUtils.connectedDevices.get(tag.macAddress);
					if (tagObj != null && tagObj.getGatt() != null)
					{
						BluetoothGatt gatt = tagObj.getGatt();
						BluetoothGattCharacteristic batteryChar = null;
						// If the battery service or its level characteristic is absent, or
						// Bluetooth permission is missing, the user is told that battery reading
						// is not supported.
						BluetoothGattService batteryService = gatt.getService(BleUtils.batteryServiceUuid);
						if (batteryService != null)
							batteryChar = batteryService.getCharacteristic(BleUtils.batteryLevelUuid);
						if (batteryChar != null && BleUtils.hasBluetoothPermissions(tagManager.activity))
							gatt.readCharacteristic(batteryChar);
						else
						{
							View rootView = tagManager.activity.findViewById(R.id.rootLayout);
							String text = tagManager.activity.getString(R.string.battery_not_supported);
							Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();
						}
					}
				}
				return;
			}
			case 2: {
				DeviceListAdapter tagManager = (DeviceListAdapter)owner;
				MainActivity activity = tagManager.activity;
				PairedDevice tag = (PairedDevice)payload;
				if (!DeviceListAdapter.isConnected(tag))
				{
					// The history is only opened when a location has been stored
					boolean showLocationWarning = false;
					// Any exception while reading the record, such as a null record, leaves the
					// flag false, so the history is still opened.
					try
					{
						TrackingDatabase trackingDatabase = TrackingDatabase.getInstance(activity);
						boolean noStoredLocation;
						try
						{
							PairedDevice pairedDevice = trackingDatabase.getPairedDevice(tag.macAddress);
							// Exactly 0,0 counts as no stored location. Double.compare treats -0.0
							// as different from 0, so a stored -0.0 counts as a real position.
							noStoredLocation = Double.compare(pairedDevice.latitude, 0) == 0 && Double.compare(pairedDevice.longitude, 0) == 0;
						}
						finally
						{
							// Closed in finally so the database is released even when the lookup
							// throws.
							trackingDatabase.close();
						}
						showLocationWarning = noStoredLocation;
					}
					catch (Exception ex)
					{
					}
					if (showLocationWarning)
					{
						View rootView = activity.findViewById(R.id.rootLayout);
						String text = activity.getString(R.string.overridden_location_history);
						Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();
					}
					else
					{
						// DeviceTask with code 1 runs synchronously on the click thread, unlike
						// the code 0 deletion that DialogChoiceListener submits to the executor.
						new DeviceTask(tagManager, tag.macAddress, 1).run();
					}
				}
				return;
			}
			case 3: {
				DeviceListAdapter tagManager = (DeviceListAdapter)owner;
				PairedDevice tag = (PairedDevice)payload;
				if (!DeviceListAdapter.isConnected(tag))
                {
                    Context context = tagManager.activity;
					// The message joins the tag label, a space, the tag name and the question. The
					// Yes button hands this listener to DialogChoiceListener mode 0, which reads
					// owner and payload back to queue the deletion.
					String message = BleUtils.concatStrings(context.getString(R.string.tag), " ", tag.name, context.getString(R.string.do_you_want_to_delete));
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setTitle(BleUtils.concatStrings(context.getString(R.string.tag)));
					dialog.setMessage(message);
					dialog.setPositiveButton(context.getString(R.string.yes),
							new DialogChoiceListener(0, this));
					dialog.setNegativeButton(context.getString(R.string.no), null);
					dialog.create();
					dialog.show();
				}
				return;
			}
			case 4: {
				DeviceListAdapter tagManager = (DeviceListAdapter)owner;
				PairedDevice tag = (PairedDevice)payload;
				if (!DeviceListAdapter.isConnected(tag))
				{
					String address = tag.macAddress;
					String name = tag.name;
					Context context = tagManager.activity;
					AlertDialog.Builder dialog;
					LayoutInflater inflater = LayoutInflater.from(context);
					View view = inflater.inflate(R.layout.dialog_change_name, null);
					EditText input = view.findViewById(R.id.tagName);

					dialog = new AlertDialog.Builder(context);
					dialog.setView(view);
					// The field is cleared and then filled with the trimmed current name if there
					// is one. RenameDialogListener keeps the EditText and reads its text only when
					// Yes is pressed.
					input.setText("");
					if (name != null && !name.isEmpty())
					{
						input.setText(name.trim());
					}
					dialog.setPositiveButton(context.getString(R.string.yes), new RenameDialogListener(tagManager, input, address));
					dialog.setNegativeButton(context.getString(R.string.no), null);

					dialog.create();
					dialog.show();
				}
				return;
			}
			case 5: {
				DeviceListAdapter tagManager = (DeviceListAdapter)owner;
				PairedDevice tag = (PairedDevice)payload;
				if (!DeviceListAdapter.isConnected(tag))
				{
					String address = tag.macAddress;
					Context context = tagManager.activity;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					try
					{
						// Any failure while reading or formatting the record is swallowed, so no
						// dialog appears; this includes a missing record or a null time or
						// accuracy.
						TrackingDatabase database = TrackingDatabase.getInstance(context);
						try
						{
							PairedDevice dev = database.getPairedDevice(address);
							String addressName = dev.name;
							Long locationTime = dev.locTime;
							SpannableStringBuilder message = new SpannableStringBuilder();
							message.append(context.getString(R.string.mac_address));
							message.append(dev.macAddress);
							message.append(System.lineSeparator());
							message.append(System.lineSeparator());
							// Without location permission, a bold warning comes before the
							// location section.
							if (!BleUtils.hasLocationPermission(context))
							{
								message.append(context.getString(R.string.location_not_granted), new StyleSpan(Typeface.BOLD), 0);
								message.append(System.lineSeparator());
								message.append(System.lineSeparator());
							}
							message.append(context.getString(R.string.last_detected_location), new StyleSpan(Typeface.BOLD), 0);
							boolean hasLocationPermission = BleUtils.hasLocationPermission(context);
							Double longitude = dev.longitude;
							Double latitude = dev.latitude;
							// && binds tighter than ||, so coordinates are shown whenever
							// permission is granted, even at 0,0. Without permission they are
							// shown only when both stored values are nonzero.
							if (hasLocationPermission || latitude != 0.0 && longitude != 0.0)
							{
								message.append(System.lineSeparator());
								message.append(context.getString(R.string.latitude));
								NumberFormat fmt = NumberFormat.getInstance();
								// Each coordinate is rounded to at most four decimals in the
								// default locale's format. For example, 51.50735 becomes 51.5074,
								// or 51,5074 where the comma is the decimal separator.
								fmt.setMaximumFractionDigits(4);
								message.append(fmt.format(latitude));
								message.append(System.lineSeparator());
								message.append(context.getString(R.string.longitude));
								fmt = NumberFormat.getInstance();
								fmt.setMaximumFractionDigits(4);
								message.append(fmt.format(longitude));
								message.append(System.lineSeparator());
								message.append(context.getString(R.string.accuracy));
								// Accuracy is rounded to whole metres, so 12.6 becomes 13.
								Integer accuracy = Math.round(dev.accuracy.floatValue());
								fmt = NumberFormat.getInstance();
								fmt.setMaximumFractionDigits(0);
								message.append(fmt.format(accuracy));
								message.append(" ");
								message.append(context.getString(R.string.metres));
							}
							message.append(System.lineSeparator());
							message.append(context.getString(R.string.last_detected_time));
							// A time of 0 means none was recorded, and the time line is left
							// blank.
							if (locationTime != 0)
							{
								message.append(BleUtils.formatTimestamp(locationTime));
							}
							else
							{
								message.append("");
							}
							builder.setIcon(android.R.drawable.ic_menu_info_details).
									setTitle(addressName).
									setMessage(message).
									setNegativeButton(R.string.yes, null);
							builder.show();
						}
						finally
						{
							database.close();
						}
					}
					catch (Exception ex)
					{
					}
				}
				return;
			}
			default: {
				// The picker lists alarm sounds, hides the silent choice and offers the default
				// one. The chosen result goes to the callback that the launcher was registered
				// with.
				Intent browseIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				browseIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, ((SettingsActivity)owner).getString(R.string.select_ringtone_for_notification));
				browseIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				browseIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				browseIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
				((ActivityResultLauncher)payload).launch(browseIntent);
			}
		}
	}
}
