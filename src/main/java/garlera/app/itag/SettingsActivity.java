/*
 * Shows the settings page and ties each switch either to a stored preference in
 * "sharedpreffileitag" or to a runtime permission request. onCreate sets the starting states: a
 * permission switch is checked and locked once its permission is held, sensor-based switches
 * depend on the sensor existing, and a stale car-notification flag is cleared. All result
 * launchers are registered in onCreate. onPause stores a changed theme position and applies the
 * matching night mode.
 */
package garlera.app.itag;

import app.ble.SettingsResultCallback;
import app.ble.PermissionSwitchListener;
import app.ble.AlarmSwitchListener;
import app.ble.CarSwitchListener;
import app.ble.TagActionListener;
import app.ble.BleUtils;
import app.ble.AlarmToneResultCallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.switchmaterial.SwitchMaterial;

import androidx.activity.result.ActivityResultLauncher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class SettingsActivity extends AppCompatActivity {
	final static public int FIRST_INDEX = 0;

	//UI Stuff
	public CoordinatorLayout coordinatorLayout; 
	public Spinner themeSpinner;

	//Init
	public final SettingsActivity thisActivity = this;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paired_devices_options);

		coordinatorLayout = findViewById(R.id.settings_coordinatorLayout);

		//sharedpref list stuff
		SharedPreferences sharedpref = getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE);

		//theme
		themeSpinner = findViewById(R.id.theme_spinner);

		final SwitchMaterial mSetListenNots = findViewById(R.id.setting_listen_notifications_switch);
		final SwitchMaterial mCarSetListenNots = findViewById(R.id.setting_listen_car_notifications_switch);
		final SwitchMaterial mSetBackLocation = findViewById(R.id.setting_background_location_switch);
		final SwitchMaterial mSetAlarm = findViewById(R.id.setting_enable_disconnect_alarm_switch);
		final SwitchMaterial mSetSigMotion = findViewById(R.id.setting_enable_car_mode_switch);
		final TextView mAlarmUri = findViewById(R.id.alarm_ringtone_uri);
		final SwitchMaterial mActivSetting = findViewById(R.id.setting_start_service_when_drive);

		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.theme_label, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		themeSpinner.setAdapter(adapter);


		// Default 2 matches the follow-system case in onPause.
		themeSpinner.setSelection(sharedpref.getInt("themes", 2));

		//notification
		if (BleUtils.hasNotificationPermission(thisActivity)){

			mSetListenNots.setChecked(true);
			// A held permission cannot be revoked from here, so the switch is locked in the
			// checked state.
			mSetListenNots.setEnabled(false);
		} else {

			mSetListenNots.setChecked(false);
			mSetListenNots.setEnabled(true);
		}

		//Permissions
		ActivityResultLauncher requestNotificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new SettingsResultCallback(this, mSetListenNots, 0));
		mSetListenNots.setOnCheckedChangeListener(new PermissionSwitchListener(requestNotificationPermissionLauncher, 0));


		//background location
		if (BleUtils.hasLocationPermission(thisActivity)) {
			mSetBackLocation.setChecked(true);
			mSetBackLocation.setEnabled(false);
		} else {
			mSetBackLocation.setChecked(false);
			mSetBackLocation.setEnabled(true);
		}

		// This launcher takes several permissions at once, unlike the single-permission launchers
		// for codes 0 and 2.
		ActivityResultLauncher requestLocationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new SettingsResultCallback(this, mSetBackLocation, 1));
		mSetBackLocation.setOnCheckedChangeListener(new PermissionSwitchListener(requestLocationPermissionLauncher, 1));

		//disconnect alarm
		mSetAlarm.setChecked(sharedpref.getBoolean("disconnect_alarm", true));
		mSetAlarm.setOnCheckedChangeListener(new AlarmSwitchListener(mSetAlarm, sharedpref));

		//smotion
		SensorManager sensorManager = ((SensorManager) thisActivity.getSystemService(Context.SENSOR_SERVICE));
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
		// Without the sensor the switch keeps its layout state, yet the listener below is still
		// attached.
		if (sensor != null){
			mSetSigMotion.setEnabled(true);
			mSetSigMotion.setChecked(sharedpref.getBoolean("significantmotion_alarm", false));
		}
		mSetSigMotion.setOnCheckedChangeListener(new CarSwitchListener(this, mSetSigMotion, sharedpref, 0));

		//activity recognition
		SensorManager mSensorManager = ((SensorManager) thisActivity.getSystemService(Context.SENSOR_SERVICE));
		Sensor mActivSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		// With no step counter the permission state is not shown on the switch at all.
		if (mActivSensor != null){
			if (BleUtils.hasActivityRecognitionPermission(thisActivity)) {
				mActivSetting.setChecked(true);
				mActivSetting.setEnabled(false);
			} else {
				mActivSetting.setChecked(false);
				mActivSetting.setEnabled(true);
			}
		}

		ActivityResultLauncher requestActivityRecPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new SettingsResultCallback(this, mActivSetting, 2));
		mActivSetting.setOnCheckedChangeListener(new PermissionSwitchListener(requestActivityRecPermissionLauncher, 2));

		//car notifications
		boolean boolCarNots = sharedpref.getBoolean("car_notifications", false);
		// Example: the stored flag is true but notification permission has been revoked, so the
		// switch shows off and false is written back for every later reader.
		if (boolCarNots == true && BleUtils.hasNotificationPermission(thisActivity) == false){

			mCarSetListenNots.setChecked(false);

			SharedPreferences.Editor editor = sharedpref.edit();
			editor.putBoolean("car_notifications", false);
			editor.apply();
		} else {
			mCarSetListenNots.setChecked(boolCarNots);
		}
		mCarSetListenNots.setOnCheckedChangeListener(new CarSwitchListener(this, mCarSetListenNots, sharedpref, 1));

		//alarm uri
		ActivityResultLauncher mAlarm = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AlarmToneResultCallback(this, sharedpref, mAlarmUri));
		mAlarmUri.setOnClickListener(new TagActionListener(this, 6, mAlarm));



		// Uriから鳴動設定されているアラーム音のtitle名を取得してTextViewに設定
		String uriString = sharedpref.getString("alarm_uri",  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
		Uri uri = Uri.parse(uriString);
		String title;
		// Any exception, including one from a null Ringtone, yields the unavailable label instead
		// of a crash.
		try {
			Ringtone ring = RingtoneManager.getRingtone(thisActivity, uri);
			title = ring.getTitle(thisActivity);
		} catch (Exception e) {
			title = getString(R.string.unavailable);
		}
		mAlarmUri.setText(title);
	}

	@Override
	public final void onPause(){
		super.onPause();
		//sharedpref list stuff
		SharedPreferences sharedpref = getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE);

		// Writes only when the position differs from the stored one, so an unchanged spinner
		// leaves the night mode alone.
		int changedThemesInt = themeSpinner.getSelectedItemPosition();
		if (changedThemesInt != sharedpref.getInt("themes", 2)){

			SharedPreferences.Editor editor = sharedpref.edit();
			editor.putInt("themes", changedThemesInt);
			editor.apply();

			//テーマ変更
			int changedThemes = sharedpref.getInt("themes", 2);
			// Spinner positions 0, 1 and 2 map to night mode off, on and following the system. Any
			// other position stores the value but changes no mode.
			switch (changedThemes){
				case 0:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					break;
				case 1:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					break;
				case 2:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
					break;
			}
		}
	}

}
