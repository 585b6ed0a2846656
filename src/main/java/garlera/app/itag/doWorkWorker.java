package garlera.app.itag;

import C.a_2;

import app.ble.NotificationHelper;
import app.ble.RingtonePlayer;
import app.ble.PairedDevice;
import app.ble.BleUtils;

import G0.g_2;
import G0.q_2;
import G0.s_2;
import G0.t_2;
import G0.w_2;

import P0.f_2;
import P0.m_2;
import P0.o_2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.work.WorkerParameters;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles two kinds of work, told apart by tag: a disconnect alert and a short button ring.
 */
public class doWorkWorker extends androidx.work.Worker {
	public final Context context;
	public final WorkerParameters workerParams;
	public final NotificationManager notificationManager;
	public final NotificationHelper notificationHelper;
	public final RingtonePlayer connectionManager;


	public doWorkWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
		this.workerParams = workerParams;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.connectionManager = RingtonePlayer.getInstance(context);
		this.notificationHelper = new NotificationHelper(context, 0);
	}

	@Override
	public final t_2 b() {
		// The tag set decides the branch. Work with neither tag returns success and does nothing.
		if (workerParams.b.contains("disconnectWorkerTag")){
			final String macaddress;
			Object macaddressObj = workerParams.a.a.get("macaddress");
			if (macaddressObj instanceof String) {
				macaddress = (String)macaddressObj;
			} else {
				macaddress = null;
			}
			// Work without a string macaddress input ends with the q_2 result.
			if (macaddress == null) {
				return new q_2();
			}

			//接続が本当に失われているのか確認
			long startTime = SystemClock.elapsedRealtime();
			// Busy-waits 3 seconds on the worker thread, so a short drop that reconnects in time
			// raises no alarm.
			while ((SystemClock.elapsedRealtime() - startTime) < 3000) {
				//待機
			}
			if (BleUtils.connectedDevices.containsKey(macaddress)) {

				PairedDevice device = (PairedDevice) BleUtils.connectedDevices.get(macaddress);
				// Alerts only while the tracked device is still marked not connected after the
				// wait.
				if (device != null && !device.connected.get()) {

					//通知のでし分け
					if (BleUtils.hasNotificationPermission(context)) {

						// Notification 56598 is posted only when no other is active, so at least
						// one disconnect sound plays. 52365 is always refreshed.
						if (!BleUtils.hasActiveNotification(notificationManager)) {
							//もし通知されていないときは、少なくともどっか１個の切断音を鳴らす。
							String notificationTitle = BleUtils.concatStrings(context.getString(R.string.notif_alarm_title), ": ", device.name);
							Notification notification = notificationHelper.buildAlarmNotification(notificationTitle, "Close Alarm");
							notificationManager.notify(56598, notification);
						}

						String contentText = context.getString(R.string.notif_notconnected_button);
						String longContent = BleUtils.concatStrings(contentText, ": ", Integer.toString(BleUtils.countConnectedDevices()));
						String longText = BleUtils.getConnectedDeviceNames();
						notificationManager.notify(52365, notificationHelper.buildForegroundNotification(longContent, longText));
					}

					boolean discalarm = context.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE).getBoolean("disconnect_alarm", true);
					if (discalarm) {
						connectionManager.playRingtone();

						VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
						Vibrator vib = vibratorManager.getDefaultVibrator();
						vib.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
					}

					//ロケーション処理
					f_2 workManager = H0.t_2.e0(context);

					//ロケーション取得に必要なパラメータ
					Map<String, Object> objectMap = new LinkedHashMap<String, Object>();
					// The address is passed as a one-element array, so the location worker has to
					// read it as an array.
					objectMap.put("macaddress", new String[]{macaddress});

					g_2 builtData = new g_2(objectMap);
					a_2.Z(builtData);

					m_2 builder = new m_2(startWorkWorker.class);
					builder.y();
					((LinkedHashSet) builder.e_2).add("getLocationWorkerTag");

					//入力系のデータをこの構文を使って入れる
					((o_2) builder.d).e = builtData;

					w_2 workRequestLocation = builder.d();
					// macaddressとは別のIDで実行する
					workManager.x(macaddress.concat("_loc"), workRequestLocation);

					Intent disconnectintents = new Intent("INTENTACTION_DISCONNECTED_IN_FOREGROUND");
					disconnectintents.putExtra("devicename", device.name);
					disconnectintents.setPackage(context.getPackageName());
					context.sendBroadcast(disconnectintents);

					//widgetの更新
					BleUtils.updateConnectedWidget(context);

					// tell service to delete existing connection
					if (BleUtils.connected.get() && BleUtils.countConnectedDevices() == 0) {

						BleUtils.connected.set(false);

						f_2 workManagerConnectionService = H0.t_2.e0(context);
						m_2 stopWorkRequestBuilder = new m_2(startWorkWorker.class);
						TimeUnit unit = TimeUnit.MINUTES;
						((o_2) stopWorkRequestBuilder.d).g = unit.toMillis(2L);
						// The delay is 120000 ms, so this check can only fail when the clock is
						// near Long.MAX_VALUE.
						if (Long.MAX_VALUE - System.currentTimeMillis() <= ((o_2) stopWorkRequestBuilder.d).g) {
							throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
						}
						((LinkedHashSet) stopWorkRequestBuilder.e_2).add("StopServiceWorkerTag");
						w_2 stopConnectionRequest = stopWorkRequestBuilder.d();
						workManagerConnectionService.x("StopServiceWorkerUniqueName", stopConnectionRequest);
					}

					return new s_2();
				}
			}
		} else if (workerParams.b.contains("buttonServiceWorkerTag")) {

			// Rings for 3 seconds unless a ringtone is already playing. A ring already in progress
			// is left alone.
			boolean ringing = connectionManager.isRingtonePlaying();
			if (!ringing) {
				connectionManager.playRingtone();

				// 3秒経過を待ち、アラームを止める
				long startTime = SystemClock.elapsedRealtime();
				while ((SystemClock.elapsedRealtime() - startTime) < 3000) {
					//待機
				}

				connectionManager.stopRingtone();
			}

			return new s_2();

		}
		return new s_2();
	}
}
