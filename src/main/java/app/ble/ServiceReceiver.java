/*
 * Broadcast receiver bound to a ForegroundService, with kind choosing the handler. Kind 0 handles
 * device connect and disconnect broadcasts. On a connection it cancels pending work, updates the
 * device flags, puts the service in the foreground or refreshes its notification, and informs the
 * app and the widget; on a disconnection it schedules a per-device worker. Kind 1 dismisses the
 * service's notification on a secure lock screen, and the other kinds start or stop motion and
 * step tracking.
 */
package app.ble;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import app.itag.tracking.SignificantMotionListener;
import app.itag.tracking.StepCounter;

import garlera.app.itag.ForegroundService;
import garlera.app.itag.R;
import garlera.app.itag.doWorkWorker;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.util.LinkedHashMap;

public final class ServiceReceiver extends BroadcastReceiver{
	public final int kind;
	public final ForegroundService mForegroundService;
	
	public ServiceReceiver(ForegroundService service, int kind) {
		this.kind=kind;
		mForegroundService=service;
	}
	
	@Override
    public void onReceive (Context context, Intent intent) {  
    	ForegroundService me = this.mForegroundService;
		switch (this.kind) {
			case 0 -> {
		    	String deviceName = null;
		    	if (intent.getAction() != null) {
					if(intent.getAction().equalsIgnoreCase(("INTENTACTION_CONNECTED"))){
						me.dismissNotification();
						BleUtils.connected.set(true);
						// Cancels every WorkManager job of the app, including any pending
						// disconnect worker enqueued below for any device.
						WorkManager.getInstance(me.self).cancelAllWork();	
						String macaddress = intent.getStringExtra("macaddress");
						// A missing extra or an unknown address skips the rest, but the dismissal,
						// the connected flag and the work cancellation above have already taken
						// effect.
						if (macaddress != null) {
							PairedDevice device = BleUtils.connectedDevices.get(macaddress);								
							if (device != null) {
								deviceName=device.name;
								device.connected.set(true);
								// From here on the device stays marked reconnecting, so the type 0
								// cleanup in TaskRunner leaves it in place.
								if (!device.reconnecting.get())
									device.reconnecting.set(true);
								String activeTitle = BleUtils.concatStrings(me.getString(R.string.nfconnected), ": ", Integer.toString(BleUtils.countConnectedDevices()));
			 			 		String activeContent = BleUtils.getConnectedDeviceNames();	
							    Notification notification = me.notificationBuilder.buildForegroundNotification(activeTitle, activeContent);
							    // A connection while foregroundActive is false calls
							    // startForeground. Otherwise only the notification under the same
							    // id 52365 is replaced with the new title and list.
							    if (!BleUtils.foregroundActive.get()) {
							        // Location permission adds the location service type, and on
							        // Android 14 and later the activity-recognition permission
							        // adds the health type. Without location or Bluetooth
							        // permission startForeground is not called and
							        // foregroundActive stays false, so the next connection takes
							        // this branch again.
							        if (BleUtils.hasLocationPermission(me.self))  {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
												&& BleUtils.hasActivityRecognitionPermission(me.self)) 
											me.startForeground(52365, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);							        	
							        	else
						        			me.startForeground(52365, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
							        	BleUtils.foregroundActive.set(true);
							        } else if (BleUtils.hasBluetoothPermissions(me.self)) {
							        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
												&& BleUtils.hasActivityRecognitionPermission(me.self))
							        		me.startForeground(52365, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
							        	else
							        		me.startForeground(52365, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
							        	BleUtils.foregroundActive.set(true);
							        }	//Without location or Bluetooth permission no foreground service is started here
							        // Tracking starts only in this branch; the motion listener
							        // also needs the stored preference to be true.
							        if (me.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE).getBoolean("significantmotion_alarm",false)) {
							        	SignificantMotionListener motionListener = SignificantMotionListener.getInstance(me.self);
							        	if (motionListener != null)
							        		motionListener.start();
							        }								        
							        if (BleUtils.hasActivityRecognitionPermission(me.self)) {
							        	StepCounter stepCounter = StepCounter.getInstance(me.self);
							        	if (stepCounter != null)
							        		stepCounter.start();
								    }
							    } else {
							    	// Without notification permission the shown notification keeps
							    	// its old title and device list.
							    	if (BleUtils.hasNotificationPermission(me.self))
							    		me.notificationManager.notify(52365,notification);								        	
							    }
								// Tells the app's own components which device connected, then
								// refreshes the widget text.
								Intent connectedIntent = new Intent("INTENTACTION_CONNECTED_IN_FOREGROUND");
								connectedIntent.putExtra("devicename", deviceName);
								connectedIntent.setPackage(me.self.getPackageName());
								me.sendBroadcast(connectedIntent);
								BleUtils.updateConnectedWidget(me.self);
							}
						}
					} else if(intent.getAction().equalsIgnoreCase("INTENTACTION_DISCONNECTED")){						    	
						String macaddress = intent.getStringExtra("macaddress");
						if (macaddress != null) {
							PairedDevice device = BleUtils.connectedDevices.get(macaddress);		
							if (device != null) {
								// Only a change from connected to disconnected schedules work; a
								// repeated disconnect for a device already marked disconnected
								// does nothing.
								if (device.connected.get()) {
								 	device.connected.set(false);
									WorkManager mWorkManager = WorkManager.getInstance(me.self);
									LinkedHashMap inputValues = new LinkedHashMap<>();
									inputValues.put("macaddress", macaddress);
									Data data = new Data(inputValues);
									Data.toByteArrayInternal(data);
									OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(doWorkWorker.class);
									// Asks for expedited execution and falls back to ordinary work
									// when the expedited quota is used up.
									builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
									builder.addTag("disconnectWorkerTag");
									builder.setInputData(data);
									OneTimeWorkRequest reconnectWorkRequest = builder.build();	
									// The unique name address_dc with REPLACE means a new
									// disconnect for the same device replaces its pending worker
									// instead of adding a second one.
									mWorkManager.enqueueUniqueWork(macaddress.concat("_dc"), ExistingWorkPolicy.REPLACE, reconnectWorkRequest);
								}
							}
						}	
					}
		    	}								
			}		
			case 1 -> {
		        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		        // Dismisses only when the device has a secure lock screen; otherwise the
		        // notification stays.
		        if( keyguardManager.isKeyguardSecure()) 
		        	me.dismissNotification();
			}
			default -> {
				// Actions are compared ignoring case. An intent with no action, or with any other
				// action, does nothing.
				if (intent.getAction() != null) {
					if(intent.getAction().equalsIgnoreCase(("INTENTACTION_SIGNIFICANTMOTION_ENABLED"))){
						SignificantMotionListener motionListener = SignificantMotionListener.getInstance(me.self);
						if (motionListener != null)
							motionListener.start();
					} else if(intent.getAction().equalsIgnoreCase(("INTENTACTION_SIGNIFICANTMOTION_DISABLED"))){
						SignificantMotionListener motionListener = SignificantMotionListener.getInstance(me.self);
						if (motionListener != null)
							motionListener.stop();						
					} else if(intent.getAction().equalsIgnoreCase(("INTENTACTION_ACTIVITYRECOGNITION_ENABLED"))){
				        // The step counter starts only with the activity-recognition permission,
				        // and a null instance is skipped.
				        if (BleUtils.hasActivityRecognitionPermission(me.self)) {
							StepCounter stepCounter = StepCounter.getInstance(me.self);
							if (stepCounter != null)
								stepCounter.start();
				        }
					}
				}
			}
    	}
    }
}
