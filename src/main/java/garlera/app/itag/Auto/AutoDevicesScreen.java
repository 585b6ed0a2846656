package garlera.app.itag.Auto;

import garlera.app.itag.R;

import app.ble.MultiActionReceiver;
import app.ble.PairedDevice;
import app.ble.TaskDispatcher;
import app.ble.BleUtils;
import app.ble.ListRefreshRunnable;

import D0.n_2;

import P0.ToggleListener;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import androidx.car.app.e;
import androidx.car.app.m_2;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.ForegroundCarColorSpan;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.N_2;
import androidx.car.app.model.OnCheckedChangeDelegateImpl;
import androidx.car.app.model.OnClickDelegateImpl;
import androidx.car.app.model.ParkedOnlyOnClickListener;
import androidx.car.app.model.TemplateWrapper;
import androidx.car.app.model.Toggle;
import androidx.car.app.model.Y_2;
import androidx.car.app.model.Z_2;
import androidx.car.app.r_2;
import androidx.car.app.t_2;
import androidx.car.app.utils.h_2;
import androidx.car.app.utils.i;
import androidx.car.app.v_2;
import androidx.lifecycle.A_2;
import androidx.lifecycle.l_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.u_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import w.d_2;

/**
 * Car screen listing paired tags, each with a toggle. It falls back to a message template when
 * Bluetooth permissions are missing.
 */
public final class AutoDevicesScreen implements s_2 {

	public final r_2 context;
	public final u_2 lifecycleRegistry = new u_2(this);
	public final n_2
												 hostHelper = new n_2(6);
	public final ExecutorService executor;
	public final MultiActionReceiver deviceReceiver;
	public final r_2 carContext;
	public boolean refreshRequested;
	public int listLimit;
	public BluetoothAdapter bluetoothAdapter;
	public ArrayList pairedDevices;
	public TemplateWrapper templateWrapper;

	/**
	 * The screen context also serves as the car context. Automotive builds and projected builds
	 * use different dispatch objects.
	 */
	public AutoDevicesScreen(r_2 screenContext)
	{
		super();
		this.deviceReceiver = new MultiActionReceiver(3, this);
		this.context = screenContext;
		this.carContext = screenContext;
		lifecycleRegistry.a(new AAutoDevicesScreen$1(this));
		Context autoContext = this.carContext;

		boolean isSystemFeature = Objects.requireNonNull(autoContext).getPackageManager().hasSystemFeature("android.hardware.type.automotive");

		(isSystemFeature ? new A_2(1, (byte) 0) : new q.c_2(autoContext)).d(this, new TaskDispatcher(this));
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * True when the device is tracked but its connected flag is false, which means disconnected
	 * despite the name.
	 */
	public static boolean isConnected(PairedDevice device)
	{
		boolean isConnected = false;
		ConcurrentHashMap connectedDevices$ = BleUtils.connectedDevices;
		if (connectedDevices$.containsKey(device.macAddress)) {

			Object connectedDevice = connectedDevices$.get(device.macAddress);
			if (connectedDevice != null
							&& !((PairedDevice) connectedDevice).connected.get()) {
				isConnected = true;
			}
		}
		return isConnected;
	}

	public final void postUpdate(l_2 render)
	{
		i.b(new m_2(this, 1, render));
	}

	public final void invalidateTemplate()
	{
		// Asks the host to redraw only once at least STARTED. Calls in earlier states do nothing.
		if (lifecycleRegistry.c.compareTo(androidx.lifecycle.m_2.STARTED) >= 0) {
			r_2 context = carContext;
			e carService = (e) context.b(e.class);
			n_2 hostHelper$ = new n_2(5);
			v_2 host = carService.c;
			h_2.d("invalidate", new t_2(host, "invalidate", hostHelper$));
		}
	}

	@Override
	public final u_2 d() {
		return lifecycleRegistry;
	}

	public final Y_2 buildTemplate()
	{
		boolean hasPermissions = BleUtils.hasBluetoothPermissions(context);
		if (!hasPermissions) {
			// 権限の報告をする
			String permErr = context.getString(R.string.autoscreen_list_permission_error);

			androidx.car.app.model.x_2 mBuild = new androidx.car.app.model.x_2();
			ArrayList<Action> mList = new ArrayList<>();
			mBuild.d = mList;

			CarText messageCt = CarText.create(Objects.requireNonNull(permErr));
			mBuild.a = messageCt;

			CarIcon refreshCi = CarIcon.APP_ICON;
			d_2.c.a(refreshCi);
			mBuild.c = refreshCi;

			androidx.car.app.model.a_2 mBuild1 = new androidx.car.app.model.a_2();
			mBuild1.c = CarColor.DEFAULT;
			mBuild1.d = 1;

			String refreshCtString = context.getString(R.string.autoscreen_list_refresh_devices);
			CarText refreshCt = CarText.create(Objects.requireNonNull(refreshCtString));
			mBuild1.a = refreshCt;

			RefreshDevicesClickListener refreshListener = new RefreshDevicesClickListener(this);
			ParkedOnlyOnClickListener mListener = ParkedOnlyOnClickListener.create(refreshListener);
			OnClickDelegateImpl onclickDelg = OnClickDelegateImpl.create(mListener);

			mBuild1.b = onclickDelg;

			CarColor refreshCC = CarColor.GREEN;
			w.c_2.b.a(refreshCC);
			mBuild1.c = refreshCC;

			// Action type 1 is tested as a standard type, so the title check decides whether this
			// throws.
			if (!Action.isStandardActionType(1) && (mBuild1.a == null || TextUtils.isEmpty(mBuild1.a.toString()))) {
				throw new IllegalStateException("An action must have either an icon or a title");
			}

			Action refreshAction = new Action(mBuild1);
			mList.add(refreshAction);

			w.b_2.m.a(mList);

			if (messageCt.isEmpty()) {
				throw new IllegalStateException("Message cannot be empty");
			}

			// Log.getStackTraceString returns an empty string for null, so no debug text is set
			// here.
			String debugText = "" + Log.getStackTraceString(null);
			if (!debugText.isEmpty()) {
				mBuild.b = CarText.create(debugText);
			}

			return new MessageTemplate(mBuild);
		} else {
			r_2 context$ = context;

			//listにして扱いやすく
			androidx.car.app.model.r_2 mBuild1 = new androidx.car.app.model.r_2();

			ArrayList pairedDevices = this.pairedDevices;
			if (pairedDevices != null && !pairedDevices.isEmpty()) {
				int index = 0;

				for (PairedDevice element : (ArrayList<PairedDevice>) this.pairedDevices) {
					index += 1;

					// Shows at most the host limit capped at 6. With a limit of 10 only 6 rows
					// appear, and with a limit of 4 only 4.
					if (index > Math.min(this.listLimit, 6)) {
						break;
					}

					PairedDevice device = element;
					boolean isConnected = false;

					ConcurrentHashMap connectedDevices$ = BleUtils.connectedDevices;
					if (connectedDevices$.containsKey(device.macAddress)) {
						PairedDevice connectedDevice = (PairedDevice) connectedDevices$.get(device.macAddress);
						if (connectedDevice != null && connectedDevice.connected.get()) {
							isConnected = true;
						}
					}

					// isEnabled means tracked but disconnected, while isConnected means actually
					// connected. The toggle is checked in either case.
					boolean isEnabled = isConnected(device);
					boolean isChecked = isEnabled || isConnected;

					ToggleListener onCheckedChangeListener = new ToggleListener(this, device);

					Z_2 mBuild2 = new Z_2();
					mBuild2.c = true;

					OnCheckedChangeDelegateImpl mCCDelg = OnCheckedChangeDelegateImpl.create(onCheckedChangeListener);
					mBuild2.a = mCCDelg;

					mBuild2.b = isChecked;
					mBuild2.c = isChecked;

					Toggle toggle = new Toggle(mBuild2);

					boolean isConnectedWithDeviceProfile = isConnected(device);
					// Disconnected devices get a red status line. All other rows show just the
					// name and toggle.
					if (isConnectedWithDeviceProfile) {
						String actionsString = "";

						boolean deviceIsConnected = isEnabled;
						if (deviceIsConnected) {
							actionsString = context$.getString(R.string.notconnected_device_button);
						}

						// 切断されていたら"切断されています"の表示をする

						SpannableString actionS = new SpannableString(actionsString);
						ForegroundCarColorSpan mSpan = androidx.car.app.model.ForegroundCarColorSpan.create(CarColor.RED);

						int start = 0;
						int end = actionS.length();

						actionS.setSpan(mSpan, start, end, 0);
						SpannableString mText = SpannableString.valueOf(actionS);
						Objects.requireNonNull(mText);

						CarText actionCT = CarText.create(mText);
						w.e.g.b(actionCT);

						N_2 mBuild3 = new N_2();
						mBuild3.e_2 = toggle;
						mBuild3.b(device.name);
						mBuild3.b.add(CarText.create(mText));
						mBuild1.a.add(mBuild3.a());
						continue;
					}

					N_2 noActionsBuild = new N_2();
					noActionsBuild.e_2 = toggle;
					noActionsBuild.b(device.name);

					mBuild1.a.add(noActionsBuild.a());
				}


				androidx.car.app.model.u_2 mBuild = new androidx.car.app.model.u_2();

				Action mAction = Action.APP_ICON;
				List<Action> mList = Collections.singletonList(mAction);
				w.b_2.l.a(mList);

				mBuild.e = mAction;

				androidx.car.app.model.r_2 listBuilder = mBuild1;
				mBuild.b = listBuilder.a();

				mBuild.c.clear();

				String titleString = context$.getString(R.string.autoscreen_list_devicelist_header);
				CarText titleCarText = CarText.create(Objects.requireNonNull(titleString));
				mBuild.d = titleCarText;

				w.e.e.b(titleCarText);

				return mBuild.a();
			} else {
				// With no cached list, a background reload starts and a loading template is
				// returned. Nothing is submitted once the executor is shut down.
				ExecutorService autoExecutor = this.executor;
				if (autoExecutor != null && !autoExecutor.isShutdown()) {
					autoExecutor.submit(new ListRefreshRunnable(17, this));
				}

				androidx.car.app.model.u_2 mBuild = new androidx.car.app.model.u_2();
				mBuild.a = true;

				Action mAction = Action.APP_ICON;
				List<Action> mList = Collections.singletonList(mAction);
				w.b_2.l.a(mList);

				mBuild.e = mAction;

				String titleString = context$.getString(R.string.autoscreen_list_devicelist_header);
				CarText titleCarText = CarText.create(Objects.requireNonNull(titleString));
				mBuild.d = titleCarText;

				w.e.e.b(titleCarText);

				return mBuild.a();

			}
		}
	}
}
