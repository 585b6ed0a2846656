/*
 * Opens each secondary screen the way a user would, through the main screen's menu, and checks
 * what it stores, broadcasts and shows. open builds a MainActivity with Bluetooth permissions
 * granted, clicks a menu item, checks which activity was started, then builds that activity from
 * the same intent. answer plays back a permission dialog's result through the activity-result
 * dispatch, while snackbar and waitFor idle the main looper; waitFor also sleeps so work on other
 * threads can finish. The @After method clears static singletons and the default night mode, since
 * tests set them and they outlive each test.
 */
package garlera.app.itag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.ble.ListRefreshRunnable;
import app.ble.RingtonePlayer;
import app.ble.TrackingDatabase;
import app.itag.tracking.StepCounter;
import garlera.app.itag.MotionSensors.StepCountListActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit creates a new instance for each test method, so these fields are fetched afresh per
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE);

    @After
    public void reset() {
        StepCounter.instance = null;
        TrackingDatabase.instance = null;
        RingtonePlayer.instance = null;
        // -1 is MODE_NIGHT_FOLLOW_SYSTEM; the mode is static and the settings tests change it.
        AppCompatDelegate.setDefaultNightMode(-1);
    }

    /** Settings opened from the main menu store theme, disconnect alarm, car mode, car notifications and alarm tone. */
    @Test
    public void settingsStoreChoices() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Notification permission and a significant-motion sensor are set up before the screen
        // opens, since the test expects car mode to be enabled and car notifications to be
        // accepted.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        ActivityController<SettingsActivity> c = open(R.id.menu_itag_settings, SettingsActivity.class);
        SettingsActivity a = c.get();
        a.themeSpinner.setSelection(0);
        a.<View>findViewById(R.id.setting_enable_disconnect_alarm_switch).performClick();
        View carMode = a.findViewById(R.id.setting_enable_car_mode_switch);
        assertTrue(carMode.isEnabled());
        carMode.performClick();
        a.<View>findViewById(R.id.setting_listen_car_notifications_switch).performClick();
        // The choices are read back only after pause, where the screen is expected to have written
        // them.
        c.pause();
        assertEquals(0, prefs.getInt("themes", 2));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(prefs.getBoolean("disconnect_alarm", true));
        assertTrue(prefs.getBoolean("significantmotion_alarm", false));
        // get(0) relies on this being the first broadcast sent in this test.
        assertEquals("INTENTACTION_SIGNIFICANTMOTION_ENABLED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(prefs.getBoolean("car_notifications", false));

        RingtonePlayer.getInstance(app);
        TextView tone = a.findViewById(R.id.alarm_ringtone_uri);
        tone.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // Registers the picked URI with the media player shadow so the ringtone can be prepared
        // and report a title.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, picked), new ShadowMediaPlayer.MediaInfo());
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), prefs.getString("alarm_uri", null));
        assertEquals(RingtoneManager.getRingtone(a, picked).getTitle(a), tone.getText().toString());
        // Guards against a title lookup that failed and fell back to the unavailable text.
        assertNotEquals(a.getString(R.string.unavailable), tone.getText().toString());
        RingtonePlayer.getInstance(app);
        // A fresh getInstance call is expected to pick up the stored tone URI.
        assertEquals(picked, RingtonePlayer.ringtone.getUri());
    }

    /** Permission switch results lock the switch when granted, or show a snackbar with a settings action. */
    @Test
    public void permissionSwitchResults() {
        // A step-counter sensor is added so the step switch starts enabled, as checked further
        // down.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        SettingsActivity a = open(R.id.menu_itag_settings, SettingsActivity.class).get();
        View notify = a.findViewById(R.id.setting_listen_notifications_switch);
        notify.performClick();
        answer(a, false);
        assertFalse(((Checkable) notify).isChecked());
        assertEquals(a.getString(2131820763), snackbar(a));
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // For a package: URI the scheme-specific part is the package name.
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());

        View location = a.findViewById(R.id.setting_background_location_switch);
        location.performClick();
        // The location request carries two permissions; refusing the first and granting the second
        // is expected to leave the switch checked and locked.
        answer(a, false, true);
        assertTrue(((Checkable) location).isChecked());
        assertFalse(location.isEnabled());

        View steps = a.findViewById(R.id.setting_start_service_when_drive);
        assertTrue(steps.isEnabled());
        steps.performClick();
        answer(a, true);
        assertFalse(steps.isEnabled());
        // Again the first broadcast of this test, sent when the step permission is granted.
        assertEquals("INTENTACTION_ACTIVITYRECOGNITION_ENABLED", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    /** Without notification permission car notifications are refused and a stored choice is cleared. */
    @Test
    public void carNotificationsNeedPermission() {
        // Stored as on before opening; opening without notification permission must clear it.
        prefs.edit().putBoolean("car_notifications", true).commit();
        SettingsActivity a = open(R.id.menu_itag_settings, SettingsActivity.class).get();
        assertFalse(prefs.getBoolean("car_notifications", true));
        View car = a.findViewById(R.id.setting_listen_car_notifications_switch);
        car.performClick();
        assertFalse(((Checkable) car).isChecked());
        assertFalse(prefs.getBoolean("car_notifications", false));
        assertEquals(a.getString(2131820636), snackbar(a));
    }

    /** The info screen opens the maker's site and sends the selected text to the translator. */
    @Test
    public void infoOpensSiteAndTranslates() {
        InfoActivity a = open(R.id.menu_itag_info, InfoActivity.class).get();
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example"));
        // Without a registered handler the screen would find nothing able to open the site; only
        // the data URI of the started intent is compared.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(site, browser());
        shadowOf(a).clickMenuItem(R.id.menuOpenInfoSite);
        assertEquals(site.getData(), shadowOf(a).getNextStartedActivity().getData());

        Intent translate = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").setPackage("com.google.android.apps.translate");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(translate, browser());
        // A backward selection, start 5 and end 0; the sent text must still be the first 5
        // characters, so the screen has to order the two ends.
        Selection.setSelection((Spannable) a.infoText.getText(), 5, 0);
        shadowOf(a).clickMenuItem(R.id.menuTranslateInfo);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PROCESS_TEXT, sent.getAction());
        assertEquals(a.infoText.getText().toString().substring(0, 5), sent.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
    }

    /** Translating says when no translator is installed, and asks to select text first. */
    @Test
    public void translateNags() {
        InfoActivity a = open(R.id.menu_itag_info, InfoActivity.class).get();
        // No translator handler is registered yet, so the screen must say none is installed.
        shadowOf(a).clickMenuItem(R.id.menuTranslateInfo);
        assertEquals(a.getString(R.string.no_translation_nag), snackbar(a));
        // A fresh screen with a translator registered but no text selected must ask for a
        // selection and start nothing.
        a = open(R.id.menu_itag_info, InfoActivity.class).get();
        Intent translate = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").setPackage("com.google.android.apps.translate");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(translate, browser());
        shadowOf(a).clickMenuItem(R.id.menuTranslateInfo);
        assertEquals(a.getString(R.string.select_text_nag), snackbar(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The step log lists the records; check all, uncheck all, delete all but the day still counted. */
    @Test
    public void stepLogDeletesSelectedButKeepsCurrentDay() throws Exception {
        TrackingDatabase db = TrackingDatabase.getInstance(app);
        db.insertStepRecord(1000, 2000, 10);
        db.insertStepRecord(3000, 4000, 20);
        // The third record is marked as the step counter's current row, which the delete must
        // keep.
        StepCounter.getInstance(app).rowId = db.insertStepRecord(5000, 6000, 30);
        StepCountListActivity a = open(R.id.sensors_menu, StepCountListActivity.class).get();
        ListView list = a.layout;
        // The list fills in the background, so the test waits for all three rows.
        waitFor(() -> list.getCount() == 3);
        list.setItemChecked(1, true);
        // ListView keeps its multi-choice action mode in a private field, read here by reflection
        // to reach the mode's menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.editStepTime, 0);
        // Dialog item 1 unchecks every row and item 0 below checks every row, as the two counts
        // show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0, list.getCheckedItemCount());
        list.setItemChecked(1, true);
        mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.editStepTime, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(3, list.getCheckedItemCount());
        mode.getMenu().performIdentifierAction(R.id.deleteStepTime, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Of the three checked records, only the current one (30 steps) may survive in the
        // database and in the list.
        waitFor(() -> db.getStepRecords().size() == 1 && list.getCount() == 1);
        assertEquals(30, a.records.get(0).steps);
        waitFor(() -> a.getString(R.string.steps_del_nt).equals(snackbar(a)));
        // a reload changes the shown list on the UI thread only
        db.insertStepRecord(7000, 8000, 40);
        // Runs the refresh on the activity's executor and waits for it; the records still hold one
        // entry until the main looper runs, and only then does the list show two rows.
        a.executor.submit(new ListRefreshRunnable(8, a)).get();
        assertEquals(1, a.records.size());
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getCount());
    }

    /**
     * Bluetooth permissions are granted so the main screen opens without a request; the target
     * screen is built from the exact intent the menu started.
     */
    private <T extends Activity> ActivityController<T> open(int item, Class<T> type) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(main).clickMenuItem(item);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /**
     * granted needs an entry for each requested permission, in request order; true becomes 0
     * (granted) and false -1 (denied). The result goes out with the requestPermissions marker,
     * RESULT_OK (-1) and the framework's name and result extras, as the real dialog would deliver
     * it, and the looper is idled so callbacks run.
     */
    private static void answer(Activity a, boolean... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = granted[i] ? 0 : -1;
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A minimal activity entry so intent resolution finds a handler; any package and class names
     * will do.
     */
    private static ResolveInfo browser() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        return info;
    }

    /**
     * Idles the main looper first so a snackbar that was posted is already shown; returns null
     * when none is found.
     */
    private static String snackbar(Activity a) {
        ShadowLooper.idleMainLooper();
        TextView text = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Checks up to 100 times, 20 ms apart (about 2 seconds), idling the main looper between
     * checks, then asserts once more so a condition never met fails the test.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
