/*
 * Keeps home screen widgets showing either a summary of connected tags or a fixed "off" text. A
 * broadcast with the update action stores its string extra in the static widgetText and then
 * redraws every instance of this provider through onUpdate. onUpdate builds one view tree per
 * widget id, makes a tap open MainActivity, and picks the content from BleUtils.foregroundActive.
 * onEnabled seeds widgetText from the currently connected devices when that flag is set.
 */
package garlera.app.itag;

import app.ble.BleUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class ConnectedAppWidget extends AppWidgetProvider {

    /**
     * Static so that text stored while handling one broadcast is still there when a later provider
     * instance redraws.
     */
    public static String widgetText = "";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class routes the standard widget actions to onUpdate and onEnabled; the custom
        // update action is handled afterwards.
        super.onReceive(context, intent);
        if ("INTENTACTION_UPDATE_CONNECTED_WIDGET".equalsIgnoreCase(intent.getAction())) {
            widgetText = intent.getStringExtra("nstring");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Built from the package and the runtime class name, so it finds every placed instance
            // of this provider.
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all widgets share one PendingIntent;
            // newer platforms require a mutability flag, so FLAG_IMMUTABLE is set.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.connected_widget);
            views.setOnClickPendingIntent(R.id.widgetTextView, pendingIntent);


            // While the foreground flag is set, the text shows the connection summary and the
            // "off" mark is hidden; otherwise a fixed "off" text is shown with the mark.
            if (BleUtils.foregroundActive.get()) {
                //service is on
                views.setViewVisibility(R.id.widgetButton, View.GONE);
                views.setTextViewText(R.id.widgetTextView, widgetText);
            } else {
                //service is off
                views.setViewVisibility(R.id.widgetButton, View.VISIBLE);
                views.setTextViewText(R.id.widgetTextView, context.getString(R.string.widget_text_off));
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public final void onEnabled(Context context) {
        // With two connected devices the text becomes the label, ": 2", a line separator, then the
        // names from BleUtils.
        if (BleUtils.foregroundActive.get()) {
            String deviceStatus = context.getString(R.string.widget_connected_tagsbrief);
            widgetText = BleUtils.concatStrings(deviceStatus, ": ", Integer.toString(BleUtils.countConnectedDevices()), System.lineSeparator(), BleUtils.getConnectedDeviceNames());
        }
    }

    @Override
    public final void onDisabled(Context context) {
    }

}
