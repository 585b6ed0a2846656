/*
 * Static helpers and shared state for the BLE tracker. The atomic flags and the connectedDevices
 * map are read and written from receivers, tasks and UI code. The counting and name-joining
 * methods walk that map to fill the foreground notification and the home-screen widget. Permission
 * checks gate GATT writes and the start of the foreground service, and writeAlertLevel writes to a
 * device's alert-level characteristic. The remaining helpers build map links, format times and
 * open the app's settings screen.
 */
package app.ble;

import android.Manifest;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import garlera.app.itag.ConnectedAppWidget;
import garlera.app.itag.MainActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BleUtils {
	/**
	 * Flags shared across threads, hence atomics. foregroundActive is set by ServiceReceiver after
	 * startForeground and decides whether the widget gets the device list.
	 */
	public static final AtomicBoolean foregroundActive=new AtomicBoolean(false);	 
	public static final AtomicBoolean scanning=new AtomicBoolean(false);
	public static final AtomicBoolean connected=new AtomicBoolean(false);
	/**
	 * Only one progress timer is kept. ProgressBarUpdater cancels the previous timer before
	 * storing a new one here.
	 */
	public static CountDownTimer progressTimer;

	public static final UUID batteryServiceUuid=UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");//battery service
	public static final UUID batteryLevelUuid=UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");//battery level characteristic
	public static final UUID alertServiceUuid=UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");//immediate alert service
	public static final UUID alertLevelUuid=UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");//alert level characteristic
	public static final ConcurrentHashMap<String, PairedDevice> connectedDevices=new ConcurrentHashMap<String, PairedDevice>();//devices keyed by MAC address

    /**
     * Every permission from getBluetoothPermissions must be granted; a single denial returns
     * false.
     */
    public static boolean hasBluetoothPermissions(Context context) {
        if(!Arrays.stream(getBluetoothPermissions()).allMatch(pm -> context.checkSelfPermission(pm) == PackageManager.PERMISSION_GRANTED))
    		return false;
    	return true;
    }

    public static String buildGeoUri(PairedDevice device) {
    	// Result has the form geo:lat,lon?q=lat,lon(name).
    	return new StringBuilder("geo:").append(device.latitude).append(",").append(device.longitude).append("?q=").append(device.latitude).append(",").append(device.longitude).append("(").append(device.name).append(")").toString();
    }
    
    /**
     * Builds a web map link with a marker at the device position and the view centred there at
     * zoom 15.
     */
    public static String buildMapUrl(PairedDevice device) {
    	return "https://www.openstreetmap.org/?mlat="+device.latitude+"&mlon="+device.longitude+"#map=15/"+device.latitude+"/"+device.longitude;
    }

    
    /**
     * Joins the names of devices whose connected flag is set, one per line with a separator only
     * between names: connected devices A and B give A, a line break, then B. With no connected
     * device the result is an empty string, and the order follows the map's iteration.
     */
    public static String getConnectedDeviceNames() {
	    StringBuilder sb=new StringBuilder();
	    int count=0;
        ConcurrentHashMap<String, PairedDevice> devices = BleUtils.connectedDevices;
     	Iterator<String> it = devices.keySet().iterator();
     	while (it.hasNext()) {
     		String key = it.next();
     	    // A device removed by another thread after its key was read comes back null here and
     	    // is skipped.
     	    PairedDevice device = devices.get(key);
     	    if(device != null) {
     	    	AtomicBoolean deviceConnected=device.connected;
     	    	if (deviceConnected.get()) {
	        		String devicename=device.name;
	        		if (count == 0) 
	        			sb.append(devicename);
	        		else {
	        			sb.append(System.lineSeparator());
	        			sb.append(devicename);
	        		}
	        		count++;   	
     	    	}
	        }
        }
        return sb.toString();
    }
    
    /**
     * Counts only entries whose connected flag is true; devices present in the map but
     * disconnected are left out.
     */
    public static int countConnectedDevices() {
        int count=0;
        ConcurrentHashMap<String, PairedDevice> devices = BleUtils.connectedDevices;
     	Iterator<String> it = devices.keySet().iterator();
     	while (it.hasNext()) {
     		String key = it.next();
     	    PairedDevice device = devices.get(key);
     	    if(device != null) {
     	    	AtomicBoolean deviceConnected=device.connected;
     	    	if (deviceConnected.get())
	        		count++;
	        }
        }
        return count;
    }

	/**
	 * Unlike the Bluetooth check, one granted location permission, fine or coarse, is enough.
	 */
	public static boolean hasLocationPermission(Context context) {
    	String[] permissions={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
        if(!Arrays.stream(permissions).anyMatch(pm -> context.checkSelfPermission(pm) == PackageManager.PERMISSION_GRANTED))
    		return false;
    	return true;
    }

	/**
	 * Writes status as one unsigned byte at offset 0 of the alert-level characteristic. It returns
	 * false when the alert service or characteristic is absent or the Bluetooth permissions are
	 * missing. True means the write was requested, not that the device acknowledged it.
	 */
	public static boolean writeAlertLevel(BluetoothGatt mBluetoothGatt, int status, MainActivity mActivity) {
		BluetoothGattService service = mBluetoothGatt.getService(BleUtils.alertServiceUuid);
		if (service == null)
			return false;
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUtils.alertLevelUuid);
		if (characteristic == null)
			return false; 
		else {
    		if (BleUtils.hasBluetoothPermissions(mActivity)) {
            	characteristic.setValue(status, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            	mBluetoothGatt.writeCharacteristic(characteristic);
            	return true;
    		} else
    			return false;
		}
	}
	
	/**
	 * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
	 * releases it counts as granted.
	 */
	public static boolean hasNotificationPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
		} else {
			return true;
		}
	}
	
	/**
	 * Sends an explicit broadcast to the widget provider only when a widget instance exists. While
	 * foregroundActive is false the content is an empty string; otherwise it is a label, the
	 * connected count, and then the names on the following lines.
	 */
	public static void updateConnectedWidget(Context context) {
		AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(context);
		String cn=ConnectedAppWidget.class.getName();
		ComponentName thisWidget = new ComponentName(context.getPackageName(), cn);
		int[] widgetIds=appWidgetManager.getAppWidgetIds(thisWidget);
		// Zero ids are dropped before counting, so an array holding only zeros sends nothing.
		long widgetCount=Arrays.stream(widgetIds).filter(value -> value != 0).count();
		if (widgetCount > 0) {
		    String activeContent="";
		    if(BleUtils.foregroundActive.get())
		    	activeContent = concatStrings(context.getString(2131820611), ": ", Integer.toString(BleUtils.countConnectedDevices()), System.lineSeparator(), BleUtils.getConnectedDeviceNames());	
		    Intent i = new Intent(context, ConnectedAppWidget.class);
		    i.setAction("INTENTACTION_UPDATE_CONNECTED_WIDGET");
		    i.putExtra("nstring", activeContent);
		    i.setPackage(context.getPackageName());
		    context.sendBroadcast(i);
		}
	}
	
	/**
	 * True if any of this app's active notifications has id 56598.
	 */
	public static boolean hasActiveNotification(NotificationManager notificationManager) {
		   StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
		   for (StatusBarNotification notification : notifications) 
		      if (notification.getId() == 56598) 
		         return true;
		   return false;
	}


    /**
     * Converts epoch milliseconds to the device's current time zone and formats the result as
     * year-month-day with 24-hour hours and minutes.
     */
    public static String formatTimestamp(long ts) {
		return Instant.ofEpochMilli(ts)
		        .atZone(ZoneId.systemDefault())
		        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }
    
    /**
     * Appends each argument in order. A null argument becomes the text null, and no arguments give
     * an empty string.
     */
    public static String concatStrings(String... args) {
        StringBuilder result = new StringBuilder();
        for (String a : args) {
            result.append(a);
        }
        return result.toString();
    }   
    
    /**
     * Opens the system details screen for this app, addressed by a package: URI.
     */
    public static void openAppSettings(androidx.appcompat.app.AppCompatActivity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(i);
    }     
    
    public static boolean hasActivityRecognitionPermission(ContextWrapper context) {
        if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) 
        	return true;
    	return false;
    } 
    
    /**
     * Returns a new array holding BLUETOOTH_CONNECT and then BLUETOOTH_SCAN;
     * hasBluetoothPermissions requires both.
     */
    public static String[] getBluetoothPermissions() {
        List<String> permissions= new ArrayList<String>();
        permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        String[] array = new String[permissions.size()];
        permissions.toArray(array);
        return array;
    } 
}
