/*
 * Creates notification channels and builds two kinds of notification for the foreground service.
 * The alarm notification is high priority, and both its tap and its action send a close-alarm
 * command to ForegroundService. The service notification opens MainActivity on tap, and its action
 * stops the service. Both builders name a channel by id, so on Android 8 and later
 * createNotificationChannel must have registered that id before the notification is posted, or it
 * is not shown. Every channel is made silent, with lights and vibration off.
 */
package app.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import garlera.app.itag.ForegroundService;
import garlera.app.itag.MainActivity;
import garlera.app.itag.R;

import java.util.ArrayList;

import androidx.core.app.NotificationCompat;

/**
 * Builds the notification channels and notifications.
 */
public final class NotificationHelper {
    public final Context context;

    /**
     * Mode 1 keeps the application context, which outlives any activity; any other mode keeps the
     * context exactly as given.
     */
    public NotificationHelper(Context ctx, int mode) {
        switch (mode) {
            case 1:
                context = ctx.getApplicationContext();
                return;
            default:
                context = ctx;
                return;
        }
    }

    public void createNotificationChannel(final NotificationManager mNotificationManager, final String channel_id) {
        final CharSequence channelName;
        final String channelDescription;
        final int notificationImportance;
        final NotificationChannel notificationChannel;
        // Only the alarm id gets high importance and the alarm labels; every other id, such as the
        // foreground id 54363925, gets the foreground labels.
        if (channel_id.equalsIgnoreCase("36563925")) {
            notificationImportance = NotificationManager.IMPORTANCE_HIGH;
            channelName = context.getString(R.string.alarm_channel_name);
            channelDescription = context.getString(R.string.alarm_channel_description);
        } else {
            // canal da notificação de foreground: importância inferior à do canal de alarme
            notificationImportance = NotificationManager.IMPORTANCE_DEFAULT;
            channelName = context.getString(R.string.foreground_channel_name);
            channelDescription = context.getString(R.string.foreground_channel_description);
        }

        notificationChannel = new NotificationChannel(channel_id, channelName, notificationImportance);
        notificationChannel.setDescription(channelDescription);
        notificationChannel.setSound(null, null);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        // With a null manager the channel is built but never registered.
        if (mNotificationManager != null) mNotificationManager.createNotificationChannel(notificationChannel);
    }

    public Notification buildAlarmNotification(final String title, final String text) {
        final Intent closeAlarmAction = new Intent(context, ForegroundService.class);
        closeAlarmAction.setAction("CloseAlarm_onStartCommand");

        // FLAG_IMMUTABLE meets the mutability requirement of Android 12 and later, and
        // FLAG_UPDATE_CURRENT lets a later call with the same service, action and request code 0
        // reuse the existing PendingIntent with its data replaced.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        final PendingIntent closeAlarmPendingIntent = PendingIntent.getService(context, 0, closeAlarmAction, flags);
        Notification notification = null;
        final android.content.SharedPreferences prefs = context.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE);

        // The car_notifications preference, false when absent, only decides whether the Android
        // Auto extension bundle is attached; title, text, channel, priority and close-alarm
        // intents are the same in both branches.
        if (prefs.getBoolean("car_notifications", false)) {
            // AUTOMOTIVE NOTIFICATION
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "36563925");
            builder.setSmallIcon(2131230861);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setChannelId("36563925");
            // With setOnlyAlertOnce, reposting an update under the same notification id does not
            // alert again.
            builder.setOnlyAlertOnce(true);
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(text);
            builder.setStyle(style);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setContentIntent(closeAlarmPendingIntent);

            // extensões do Android Auto
            final ArrayList<Parcelable> carActions = new ArrayList<>();
            final Bundle carExtensions = new Bundle();
            if (!carActions.isEmpty()) {
                carExtensions.putParcelableArrayList("actions", carActions);
            }
            // The extension bundle carries its own importance and a separate channel id for the
            // car side, independent of the phone channel set above.
            carExtensions.putInt("importance", NotificationManager.IMPORTANCE_HIGH);
            carExtensions.putString("channel_id", "27856529");
            // getExtras creates the extras only when missing, so values already set on the builder are kept.
            builder.getExtras().putBundle("androidx.car.app.EXTENSIONS", carExtensions);

            builder.addAction(2131230860, context.getString(R.string.automotive_notification_action), closeAlarmPendingIntent);
            notification = builder.build();
        } else {
            // SIMPLE NOTIFICATION
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "36563925");
            builder.setSmallIcon(2131230861);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setChannelId("36563925");
            builder.setOnlyAlertOnce(true);
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(text);
            builder.setStyle(style);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setContentIntent(closeAlarmPendingIntent);
            builder.addAction(2131230860, context.getString(R.string.automotive_notification_action), closeAlarmPendingIntent);

            notification = builder.build();
        }

        return notification;
    }

    public Notification buildForegroundNotification(String title, String text) {
        final Intent bluetoothDevicesActionIntent = new Intent(context, MainActivity.class);
        // NEW_TASK allows the start from a non-activity context, and CLEAR_TOP brings an existing
        // MainActivity forward by finishing the activities above it instead of stacking a new one.
        bluetoothDevicesActionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent bluetoothDevicesActionPendingIntent = PendingIntent.getActivity(context, 0, bluetoothDevicesActionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent stopServiceActionIntent = new Intent(context, ForegroundService.class);
        stopServiceActionIntent.setAction("StopService_onStartCommand");
        // The different action strings keep this stop-service PendingIntent distinct from the
        // close-alarm one, even though both target ForegroundService with request code 0.
        final PendingIntent stopServicePendingIntent = PendingIntent.getService(context, 0, stopServiceActionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "54363925");
        builder.setSmallIcon(2131230880);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setChannelId("54363925");
        builder.setOnlyAlertOnce(true);
        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.bigText(text);
        builder.setStyle(style);
        // Default priority matches the lower importance given to non-alarm channels.
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The ongoing flag is set through the builder, before build.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            //  In Android versions lower than Android 13 (API 33) the notification must not be dismissible.
            builder.setOngoing(true);
        } else {
            // In Android 13+ the foreground service notification is dismissible.
            builder.setOngoing(false);
        }

        builder.setContentIntent(bluetoothDevicesActionPendingIntent);
        // Tapping the action delivers StopService_onStartCommand to the service's onStartCommand.
        builder.addAction(2131230888, context.getString(R.string.acquire_destroy), stopServicePendingIntent);

        return builder.build();
    }
}
