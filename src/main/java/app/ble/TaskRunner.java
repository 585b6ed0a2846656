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
				PairedDevice dc;
				// Only a device that is neither connected nor reconnecting is given up on; its
				// GATT is closed, listeners are told by broadcast, and the entry is dropped from
				// the map.
				if (BleUtils.connectedDevices.containsKey(macaddress)) {
					dc = BleUtils.connectedDevices.get(macaddress);
					if (dc != null && !dc.connected.get() && !dc.reconnecting.get()) {
						ForegroundService fs = (ForegroundService)target;
						if (BleUtils.hasBluetoothPermissions(fs.self)) 
							dc.getGatt().close();
						Intent intent = new Intent("INTENTACTION_UNABLE_TO_CONNECT_IN_FOREGROUND");
						intent.putExtra("devicename", dc.name);
						intent.setPackage(fs.self.getPackageName());
						fs.self.sendBroadcast(intent);	
						BleUtils.connectedDevices.remove(macaddress);
					}
				}
			}
			case 1 -> {
				boolean ntc = false;
	    		boolean dbe = false;
	    		StepCountListActivity sla = (StepCountListActivity)target;
	    		ProgressBar progressBar = sla.findViewById(R.id.progress);
	   	    	String workStr = "";
	   	    	long cd = 0;
	   	        try (TrackingDatabase stdb = TrackingDatabase.getInstance(sla.context)) {
	   	        	progressBar.post(new ProgressBarUpdater(progressBar, 3)); 
	   	        	String ds2del = (String)payload;
	   	    	    // The payload is a comma list of indexes into sla.records, such as "0,3"; a
	   	    	    // non-numeric entry throws and ends up as the error snackbar.
	   	    	    int[] wi = Arrays.stream(ds2del.split(",")).mapToInt(Integer::parseInt).toArray();   	    	    
	   	    	    StepCounter stc = StepCounter.getInstance(sla.context);
	   	    	    synchronized(stc) {
	   	    	    	// cd stays 0 when no counter is running, so then no record is skipped as
	   	    	    	// the current day.
	   	    	    	if (StepCounter.instance != null)
	   	    	    		cd = stc.rowId;
	   	    	    }
	   	    	    // the day still being counted is never deleted
	   	    	    for (int i = 0; i < wi.length; i++) {
	   	    		    StepRecord stepRecord = sla.records.get(wi[i]);
	   	    		    long l = stepRecord.rowId;
	   	    		    if (l != cd) {	   	        
		   	    	        workStr +=Long.toString(l);
	   	    		    	// If the skipped current day is the last index, the list can end in a
	   	    		    	// trailing comma, e.g. indexes 0,1 with day 1 current give "d0,".
	   	    		    	if (i+1 != wi.length)
	   	    	   	    	    workStr +=",";
	   	    		    } else
	   	    	   		    ntc = true;
	   	            }
	   	    	    if (!workStr.isEmpty()) {
	   	    	        stdb.deleteStepRecords(workStr);
	   	    	    }
	   	    	    // Reached only when parsing and deletion both completed; the finally block
	   	    	    // reads it to choose which message to show.
	   	    	    dbe = true;
	   	    	} catch (Exception ex) {
	   	    		// a failed deletion is reported by the snackbar below
	   	    	} finally {
	   	    	    StepCountListActivity.hideProgressBar(sla, progressBar);
	   	    	    // The list is refreshed even after a failure so that it matches the database.
	   	    	    new ListRefreshRunnable(8, sla).run();
	   	    	    if (dbe) {
	   	    	    	if (ntc)
	   	    	    		Snackbar.make(sla.layout, R.string.steps_del_nt, -1).show();
	   	    	    } else 
	   	    	    	Snackbar.make(sla.layout, R.string.ds_err, -1).show();
	   	    	}				
			}
		}
	}
}
