package app.ble;

import android.content.Intent;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;

import app.itag.tracking.StepCounter;
import app.itag.tracking.StepRecord;

import garlera.app.itag.ForegroundService;
import garlera.app.itag.R;
import garlera.app.itag.MotionSensors.StepCountListActivity;

import java.util.Arrays;

//This class holds the worker task runnable implementations for multiple classes
public final class TaskRunner implements Runnable{
	public final int type; 
	public final Object target;
	public Object payload;
	
	public TaskRunner(Object target, int type, Object payload) {
		this.type = type;
		this.target = target;
		this.payload = payload;
	}
	// the boolean only tells this constructor apart from the one above
	public TaskRunner(Object payload, Object target, int type, boolean flag) {
		this.type = type;
		this.payload = payload;
		this.target = target;		
	}		
	@Override
    public void run() {
		switch (type) {
			case 0 -> {
				String macaddress = (String)payload;
				PairedDevice device;
				// Only a device that is neither connected nor reconnecting is given up on; its
				// GATT is closed, listeners are told by broadcast, and the entry is dropped from
				// the map.
				if (BleUtils.connectedDevices.containsKey(macaddress)) {
					device = BleUtils.connectedDevices.get(macaddress);
					if (device != null && !device.connected.get() && !device.reconnecting.get()) {
						ForegroundService service = (ForegroundService)target;
						if (BleUtils.hasBluetoothPermissions(service.self)) 
							device.getGatt().close();
						Intent intent = new Intent("INTENTACTION_UNABLE_TO_CONNECT_IN_FOREGROUND");
						intent.putExtra("devicename", device.name);
						intent.setPackage(service.self.getPackageName());
						service.self.sendBroadcast(intent);	
						BleUtils.connectedDevices.remove(macaddress);
					}
				}
			}
			case 1 -> {
				boolean keptCurrentDay = false;
	    		boolean deleted = false;
	    		StepCountListActivity activity = (StepCountListActivity)target;
	    		ProgressBar progressBar = activity.findViewById(R.id.progress);
	   	    	String rowIds = "";
	   	    	long currentRowId = 0;
	   	        try (TrackingDatabase database = TrackingDatabase.getInstance(activity.context)) {
	   	        	progressBar.post(new ProgressBarUpdater(progressBar, 3)); 
	   	        	String positions = (String)payload;
	   	    	    // The payload is a comma list of indexes into activity.records, such as "0,3"; a
	   	    	    // non-numeric entry throws and ends up as the error snackbar.
	   	    	    int[] indexes = Arrays.stream(positions.split(",")).mapToInt(Integer::parseInt).toArray();   	    	    
	   	    	    StepCounter counter = StepCounter.getInstance(activity.context);
	   	    	    synchronized(counter) {
	   	    	    	// currentRowId stays 0 when no counter is running, so then no record is skipped as
	   	    	    	// the current day.
	   	    	    	if (StepCounter.instance != null)
	   	    	    		currentRowId = counter.rowId;
	   	    	    }
	   	    	    // the day still being counted is never deleted
	   	    	    for (int i = 0; i < indexes.length; i++) {
	   	    		    StepRecord stepRecord = activity.records.get(indexes[i]);
	   	    		    long rowId = stepRecord.rowId;
	   	    		    if (rowId != currentRowId) {	   	        
		   	    	        rowIds +=Long.toString(rowId);
	   	    		    	// If the skipped current day is the last index, the list can end in a
	   	    		    	// trailing comma, e.g. indexes 0,1 with day 1 current give "d0,".
	   	    		    	if (i+1 != indexes.length)
	   	    	   	    	    rowIds +=",";
	   	    		    } else
	   	    	   		    keptCurrentDay = true;
	   	            }
	   	    	    if (!rowIds.isEmpty()) {
	   	    	        database.deleteStepRecords(rowIds);
	   	    	    }
	   	    	    // Reached only when parsing and deletion both completed; the finally block
	   	    	    // reads it to choose which message to show.
	   	    	    deleted = true;
	   	    	} catch (Exception ex) {
	   	    		// a failed deletion is reported by the snackbar below
	   	    	} finally {
	   	    	    StepCountListActivity.hideProgressBar(activity, progressBar);
	   	    	    // The list is refreshed even after a failure so that it matches the database.
	   	    	    new ListRefreshRunnable(8, activity).run();
	   	    	    if (deleted) {
	   	    	    	if (keptCurrentDay)
	   	    	    		Snackbar.make(activity.layout, R.string.steps_del_nt, Snackbar.LENGTH_SHORT).show();
	   	    	    } else 
	   	    	    	Snackbar.make(activity.layout, R.string.ds_err, Snackbar.LENGTH_SHORT).show();
	   	    	}				
			}
		}
	}
}
