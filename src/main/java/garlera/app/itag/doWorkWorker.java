/*
 * Runs one of two jobs chosen by its tags. With the disconnect tag it waits three seconds; then,
 * if the shared map still holds the MAC with its connected flag false, it posts notifications,
 * optionally rings and vibrates, queues a location job, broadcasts the disconnect, updates the
 * widget, and schedules a service stop two minutes later once no device is connected. With the
 * button tag it rings for about three seconds unless a ringtone is already playing. Every other
 * path returns success.
 */
package garlera.app.itag;

import app.ble.NotificationHelper;
import app.ble.RingtonePlayer;
import app.ble.PairedDevice;
import app.ble.BleUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class doWorkWorker extends androidx.work.Worker {
	public final Context context;
	public final WorkerParameters workerParams;
	public final NotificationManager notificationManager;
	public final NotificationHelper notificationHelper;
	public final RingtonePlayer ringtonePlayer;


	public doWorkWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
		this.workerParams = workerParams;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.ringtonePlayer = RingtonePlayer.getInstance(context);
		this.notificationHelper = new NotificationHelper(context, 0);
	}

	@Override
	public final Result doWork() {
		// Tags are tested in this order, so work carrying both tags runs only the disconnect
		// branch.
		if (getTags().contains("disconnectWorkerTag")){
			final String macaddress;
			Object macaddressObj = getInputData().getKeyValueMap().get("macaddress");
			if (macaddressObj instanceof String) {
				macaddress = (String)macaddressObj;
			} else {
				macaddress = null;
			}
			// Work without a string macaddress input ends with the failure result.
			if (macaddress == null) {
				return Result.failure();
			}

			//接続が本当に失われているのか確認
			long startTime = SystemClock.elapsedRealtime();
			// Spins on the worker thread for 3000 ms, and the connected flag is read only
			// afterwards, so an entry whose flag turns true in that window takes no alarm path.
			while ((SystemClock.elapsedRealtime() - startTime) < 3000) {
				//待機
			}
			// An absent MAC or a true flag falls through to the final success with nothing done.
			if (BleUtils.connectedDevices.containsKey(macaddress)) {

				PairedDevice device = BleUtils.connectedDevices.get(macaddress);
				if (device != null && !device.connected.get()) {

					//通知のでし分け
					if (BleUtils.hasNotificationPermission(context)) {

						// The fixed ID 56598 means a repeat alarm replaces the earlier alarm
						// notification instead of stacking.
						if (!BleUtils.hasActiveNotification(notificationManager)) {
							//もし通知されていないときは、少なくともどっか１個の切断音を鳴らす。
							String notificationTitle = BleUtils.concatStrings(context.getString(R.string.notif_alarm_title), ": ", device.name);
							Notification notification = notificationHelper.buildAlarmNotification(notificationTitle, "Close Alarm");
							notificationManager.notify(56598, notification);
						}

						String contentText = context.getString(R.string.notif_notconnected_button);
						// Example: with two devices counted connected, longContent is the
						// localized label, then ": 2".
						String longContent = BleUtils.concatStrings(contentText, ": ", Integer.toString(BleUtils.countConnectedDevices()));
						String longText = BleUtils.getConnectedDeviceNames();
						// Fixed ID 52365, so this status notification replaces any previous one.
						notificationManager.notify(52365, notificationHelper.buildForegroundNotification(longContent, longText));
					}

					boolean discalarm = context.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE).getBoolean("disconnect_alarm", true);
					if (discalarm) {
						ringtonePlayer.playRingtone();

						VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
						Vibrator vib = vibratorManager.getDefaultVibrator();
						vib.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
					}

					//ロケーション処理
					WorkManager workManager = WorkManager.getInstance(context);

					//ロケーション取得に必要なパラメータ
					Map<String, Object> objectMap = new LinkedHashMap<String, Object>();
					// The address is stored as a one-element String array, not a plain String.
					objectMap.put("macaddress", new String[]{macaddress});

					Data builtData = new Data(objectMap);
					Data.toByteArrayInternal(builtData);

					OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(startWorkWorker.class);
					builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
					builder.addTag("getLocationWorkerTag");

					//入力系のデータをこの構文を使って入れる
					builder.setInputData(builtData);

					OneTimeWorkRequest workRequestLocation = builder.build();
					// macaddressとは別のIDで実行する
					workManager.enqueueUniqueWork(macaddress.concat("_loc"), ExistingWorkPolicy.REPLACE, workRequestLocation);

					Intent disconnectintents = new Intent("INTENTACTION_DISCONNECTED_IN_FOREGROUND");
					disconnectintents.putExtra("devicename", device.name);
					// Setting the package keeps the broadcast inside this app, matching the
					// not-exported receiver on the car screen.
					disconnectintents.setPackage(context.getPackageName());
					context.sendBroadcast(disconnectintents);

					//widgetの更新
					BleUtils.updateConnectedWidget(context);

					// tell service to delete existing connection
					if (BleUtils.connected.get() && BleUtils.countConnectedDevices() == 0) {

						// The flag is cleared first, so later workers that also find zero devices
						// skip this block until it is set again.
						BleUtils.connected.set(false);

						WorkManager workManagerConnectionService = WorkManager.getInstance(context);
						OneTimeWorkRequest.Builder stopWorkRequestBuilder = new OneTimeWorkRequest.Builder(startWorkWorker.class);
						TimeUnit unit = TimeUnit.MINUTES;
						// Two minutes becomes 120000 ms of initial delay.
						stopWorkRequestBuilder.setInitialDelay(unit.toMillis(2L), TimeUnit.MILLISECONDS);
						if (Long.MAX_VALUE - System.currentTimeMillis() <= unit.toMillis(2L)) {
							throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
						}
						stopWorkRequestBuilder.addTag("StopServiceWorkerTag");
						OneTimeWorkRequest stopConnectionRequest = stopWorkRequestBuilder.build();
						// REPLACE under one fixed name keeps at most one pending stop job and
						// restarts its two-minute delay.
						workManagerConnectionService.enqueueUniqueWork("StopServiceWorkerUniqueName", ExistingWorkPolicy.REPLACE, stopConnectionRequest);
					}

					return Result.success();
				}
			}
		} else if (getTags().contains("buttonServiceWorkerTag")) {

			boolean ringing = ringtonePlayer.isRingtonePlaying();
			// When a ringtone is already playing this branch does nothing, so it never cuts short
			// an alarm started elsewhere.
			if (!ringing) {
				ringtonePlayer.playRingtone();

				// 3秒経過を待ち、アラームを止める
				long startTime = SystemClock.elapsedRealtime();
				while ((SystemClock.elapsedRealtime() - startTime) < 3000) {
					//待機
				}

				ringtonePlayer.stopRingtone();
			}

			return Result.success();

		}
		return Result.success();
	}
}
