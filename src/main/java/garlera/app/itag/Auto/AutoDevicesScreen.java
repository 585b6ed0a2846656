/*
 * Builds the car screen that lists paired tags, giving each row a toggle and, for devices the
 * shared connection map marks as not connected, a red status line. Without Bluetooth permissions
 * it shows a message with a refresh action that works only while parked. When the paired list is
 * null or empty it shows a loading template and submits a ListRefreshRunnable to a single-thread
 * executor. A lifecycle observer sets listLimit and the adapter, registers the broadcast receiver,
 * and shuts the executor down.
 */
package garlera.app.itag.Auto;

import garlera.app.itag.R;

import app.ble.MultiActionReceiver;
import app.ble.PairedDevice;
import app.ble.TaskDispatcher;
import app.ble.BleUtils;
import app.ble.ListRefreshRunnable;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.SpannableString;
import android.util.Log;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.connection.CarConnection;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.ForegroundCarColorSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.ParkedOnlyOnClickListener;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.model.Toggle;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AutoDevicesScreen extends Screen {

	public final CarContext context;
	public final ExecutorService executor;
	public final MultiActionReceiver deviceReceiver;
	/**
	 * Holds the same object as context, since both are set from the constructor argument.
	 */
	public final CarContext carContext;
	/**
	 * Row cap reported by the host, set in the observer's onCreate; onGetTemplate caps it again at
	 * six.
	 */
	public int listLimit;
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * This class only reads the list and treats its elements as PairedDevice; null or empty
	 * selects the loading template.
	 */
	public ArrayList pairedDevices;

	/**
	 * The screen context also serves as the car context. CarConnection tells automotive builds
	 * from projected ones itself.
	 */
	public AutoDevicesScreen(CarContext screenContext)
	{
		super(screenContext);
		// The receiver is registered in the observer's onStart and unregistered in its onStop.
		this.deviceReceiver = new MultiActionReceiver(3, this);
		this.context = screenContext;
		this.carContext = screenContext;
		// Setup and teardown come from this observer: list limit and adapter in onCreate, receiver
		// in onStart and onStop, executor shutdown in onDestroy.
		getLifecycle().addObserver(new AutoDevicesScreenObserver(this));
		Context autoContext = this.carContext;

		// The screen is the lifecycle owner, so connection-type updates stop reaching the
		// TaskDispatcher once the screen is destroyed.
		new CarConnection(autoContext).getType().observe(this, new TaskDispatcher(this));
		// onGetTemplate checks isShutdown before submitting, so no job is submitted after
		// onDestroy has shut this executor down.
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Returns true only when the shared map holds a non-null entry for the MAC whose connected
	 * flag reads false. A missing address or a true flag gives false, and the argument's own flag
	 * is never read.
	 */
	public static boolean isConnected(PairedDevice device)
	{
		boolean isConnected = false;
		ConcurrentHashMap connectedDevices = BleUtils.connectedDevices;
		if (connectedDevices.containsKey(device.macAddress)) {

			Object connectedDevice = connectedDevices.get(device.macAddress);
			if (connectedDevice != null
							&& !((PairedDevice) connectedDevice).connected.get()) {
				isConnected = true;
			}
		}
		return isConnected;
	}

	public final void invalidateTemplate()
	{
		// Lifecycle states are ordered, so this asks the host for a new template only in STARTED
		// or RESUMED; in CREATED or DESTROYED the request is dropped.
		if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
			invalidate();
		}
	}

	@Override
	public final Template onGetTemplate()
	{
		// The check runs on every template request, so invalidating after permissions are granted
		// switches the screen from the message to the list.
		boolean hasPermissions = BleUtils.hasBluetoothPermissions(context);
		if (!hasPermissions) {
			// 権限の報告をする
			String permErr = context.getString(R.string.autoscreen_list_permission_error);

			CarText messageCt = CarText.create(Objects.requireNonNull(permErr));
			MessageTemplate.Builder messageBuilder = new MessageTemplate.Builder(messageCt);

			CarIcon refreshCi = CarIcon.APP_ICON;
			messageBuilder.setIcon(refreshCi);

			Action.Builder actionBuilder = new Action.Builder();

			String refreshCtString = context.getString(R.string.autoscreen_list_refresh_devices);
			CarText refreshCt = CarText.create(Objects.requireNonNull(refreshCtString));
			actionBuilder.setTitle(refreshCt);

			RefreshDevicesClickListener refreshListener = new RefreshDevicesClickListener(this);
			// The host runs the refresh only while the car is parked; while driving, the action
			// does nothing.
			ParkedOnlyOnClickListener clickListener = ParkedOnlyOnClickListener.create(refreshListener);

			actionBuilder.setOnClickListener(clickListener);

			CarColor refreshCC = CarColor.GREEN;
			actionBuilder.setBackgroundColor(refreshCC);

			Action refreshAction = actionBuilder.build();
			messageBuilder.addAction(refreshAction);

			String debugText = "" + Log.getStackTraceString(null);
			if (!debugText.isEmpty()) {
				messageBuilder.setDebugMessage(debugText);
			}

			return messageBuilder.build();
		} else {
			//listにして扱いやすく
			ItemList.Builder listBuilder = new ItemList.Builder();

			ArrayList pairedDevices = this.pairedDevices;
			if (pairedDevices != null && !pairedDevices.isEmpty()) {
				int index = 0;

				for (PairedDevice device : (ArrayList<PairedDevice>) this.pairedDevices) {
					index += 1;

					// The index is raised before the test, so with a host limit of 100 only
					// devices 1 to 6 get rows and the seventh breaks; a limit of 3 gives three
					// rows.
					if (index > Math.min(this.listLimit, 6)) {
						break;
					}

					boolean isConnected = false;

					// This local reading is the opposite of the static isConnected: it is true for
					// an entry whose flag is true. Combined, isChecked is true for any address
					// with a non-null map entry and false for one that is absent.
					ConcurrentHashMap connectedDevices = BleUtils.connectedDevices;
					if (connectedDevices.containsKey(device.macAddress)) {
						PairedDevice connectedDevice = (PairedDevice) connectedDevices.get(device.macAddress);
						if (connectedDevice != null && connectedDevice.connected.get()) {
							isConnected = true;
						}
					}

					boolean isEnabled = isConnected(device);
					boolean isChecked = isEnabled || isConnected;

					ToggleListener onCheckedChangeListener = new ToggleListener(this, device);

					Toggle.Builder toggleBuilder = new Toggle.Builder(onCheckedChangeListener);

					toggleBuilder.setChecked(isChecked);
					// Toggles stay enabled whatever their checked state, so each row can always
					// fire its ToggleListener.
					toggleBuilder.setEnabled(true);

					Toggle toggle = toggleBuilder.build();

					// This is the same call as isEnabled, so within this branch actionsString gets
					// the not-connected text unless the map changed between the two calls.
					boolean isConnectedWithDeviceProfile = isConnected(device);
					if (isConnectedWithDeviceProfile) {
						String actionsString = "";

						if (isEnabled) {
							actionsString = context.getString(R.string.notconnected_device_button);
						}

						// 切断されていたら"切断されています"の表示をする

						SpannableString actionS = new SpannableString(actionsString);
						ForegroundCarColorSpan redSpan = androidx.car.app.model.ForegroundCarColorSpan.create(CarColor.RED);

						int start = 0;
						int end = actionS.length();

						// The span covers the whole string with no flags, so all of the status
						// text is drawn in red.
						actionS.setSpan(redSpan, start, end, 0);
						SpannableString text = SpannableString.valueOf(actionS);
						Objects.requireNonNull(text);

						CarText actionCT = CarText.create(text);

						Row.Builder rowBuilder = new Row.Builder();
						rowBuilder.setToggle(toggle);
						rowBuilder.setTitle(device.name);
						rowBuilder.addText(actionCT);
						listBuilder.addItem(rowBuilder.build());
						// Skips the plain row below, so each device adds exactly one row.
						continue;
					}

					Row.Builder noActionsBuild = new Row.Builder();
					noActionsBuild.setToggle(toggle);
					noActionsBuild.setTitle(device.name);

					listBuilder.addItem(noActionsBuild.build());
				}


				ListTemplate.Builder templateBuilder = new ListTemplate.Builder();

				Action headerAction = Action.APP_ICON;

				templateBuilder.setHeaderAction(headerAction);

				templateBuilder.setSingleList(listBuilder.build());

				String titleString = context.getString(R.string.autoscreen_list_devicelist_header);
				templateBuilder.setTitle(Objects.requireNonNull(titleString));

				return templateBuilder.build();
			} else {
				ExecutorService autoExecutor = this.executor;
				if (autoExecutor != null && !autoExecutor.isShutdown()) {
					// A job is submitted on every template request while the list stays null or
					// empty, but never once the executor has been shut down.
					autoExecutor.submit(new ListRefreshRunnable(17, this));
				}

				ListTemplate.Builder templateBuilder = new ListTemplate.Builder();
				// The loading template carries no item list; the host shows a progress state until
				// the screen is invalidated with data.
				templateBuilder.setLoading(true);

				Action headerAction = Action.APP_ICON;

				templateBuilder.setHeaderAction(headerAction);

				String titleString = context.getString(R.string.autoscreen_list_devicelist_header);
				templateBuilder.setTitle(Objects.requireNonNull(titleString));

				return templateBuilder.build();

			}
		}
	}
}
