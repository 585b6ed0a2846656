package app.ble;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ProgressBar;

import app.itag.tracking.StepCounter;
import app.itag.tracking.StepRecord;

import garlera.app.itag.ForegroundService;
import garlera.app.itag.R;
import garlera.app.itag.MotionSensors.StepCountListActivity;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

//This class holds the worker task runnable implementations for multiple classes
public final class TaskRunner implements Runnable{
	public final int type; 
	public final Object target;
	public Object payload;
	
	/**
	 * Note the swap: callerObject becomes target and the third argument becomes payload.
	 */
	public TaskRunner(Object callerObject, int rtype, Object target) {
		type = rtype;
		this.target = callerObject;
		payload = target;
	}
	// the boolean only tells this constructor apart from the one above
	public TaskRunner(Object payload, Object target, int rtype, boolean flag) {
		type = rtype;
		this.payload = payload;
		this.target = target;		
	}		
	@Override
    public void run() {
		switch (type) {
			case 0 -> {
				String macaddress = (String)payload;
				DeviceConnection dc;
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
	   	    	    	if (StepCounter.running != null)
	   	    	    		cd = stc.currentDay;
	   	    	    }
	   	    	    // the day still being counted is never deleted
	   	    	    for (int i = 0; i < wi.length; i++) {
	   	    		    StepRecord stepRecord = sla.records.get(wi[i]);
	   	    		    long l = stepRecord.dayStart;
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
	   	    	    		u1.k_2.f(sla.layout, R.string.steps_del_nt, -1).i();
	   	    	    } else 
	   	    	    	u1.k_2.f(sla.layout, R.string.ds_err, -1).i();
	   	    	}				
			}
			case 2 -> {
				// A cancelled future hands null to rc.n; any other outcome, including a failure,
				// is delivered through rc.d.
				Future<?> future = (B1.a_2)payload;
				Y1.f_2 rc = (Y1.f_2)target;
				if(future.isCancelled()) 
					rc.n(null);
			    else {
			        try {
			            rc.d(H0.J_2.a(future));
			        } catch(ExecutionException executionEx) {
			            Throwable cause = executionEx.getCause();
			            Q1.h_2.b(cause);
			            rc.d(C.a_2.p(cause));
			        }
			    }
			}
			case 3 -> {
				G0.v_2.d().a(I0.a_2.e, "Scheduling work " + ((P0.o_2)payload).a);
				((I0.a_2)target).a.d((P0.o_2)payload);				
			}			
			case 4 -> {
				O0.a_2 heartbeatRunnable = (O0.a_2)target; 
				H0.f_2 db = heartbeatRunnable.b.f;
				P0.o_2 workSpec;
				String workSpecId = (String)payload;
				// The lookup is done under db.k; the scheduling below runs outside that lock but
				// under heartbeatRunnable.d.
				synchronized (db.k) {
					H0.H_2 workRecord = db.c(workSpecId);
				    workSpec = (workRecord == null) ? null : workRecord.a_3;
				}
				if (workSpec != null) {
					if (workSpec.b()) { 
						synchronized (heartbeatRunnable.d) {
							// Both maps take the same key from a.a_2.l(workSpec), so g and h stay
							// paired per entry.
							heartbeatRunnable.g.put(a.a_2.l(workSpec), workSpec);
							Y1.U_2 future = L0.p_2.a(heartbeatRunnable.i, workSpec, (Y1.q_2) heartbeatRunnable.c.c, heartbeatRunnable);
						    heartbeatRunnable.h.put(a.a_2.l(workSpec), future);
						}
					}						
				}
			}
			case 5 -> {
				Q0.h_2 executor = (Q0.h_2)payload;
				// run the task, then let the executor move on to the next one
				try {
					((Runnable) target).run();
				} finally {
					// executor.a() runs even when the task throws, so one failing task never stops
					// the queue.
					synchronized (executor.c) {
						executor.a();
					}
				}
			}
			case 6 -> {
				FontRequestHolder holder = (FontRequestHolder) payload;
		        S.b_2 currentCallback = (S.b_2) holder.callback;
		        // A null callback means there is no one to receive the typeface; it is dropped.
		        if (currentCallback != null)
		        	currentCallback.h((Typeface) target);		
			}
			case 7 -> {
				Y.e sc = (Y.e)payload;
				sc.accept(target);
			}
			case 8 -> {
				Y1.f_2 c = (Y1.f_2)target;						
		    	c.z((Y1.K_2)payload);  
			}
			case 9 -> {
				Z1.c_2 c = (Z1.c_2)target;							
				((Y1.f_2)payload).z(c);  
			}			
			default -> {
				d2.i mSerialExecutor = (d2.i)target;
		        int iterations = 0;
		        // Drains the serial queue on this thread; each task's Throwable is caught so the
		        // others still run.
		        while (true) {
		            try {
		                ((Runnable) payload).run();
		            } catch (Throwable t) {
		                Y1.u_2.j(H1.j.b, t);
		            }

		            Runnable next = mSerialExecutor.q();
		            if (next == null) {
		                break;
		            }
		            payload = next;

		            // after 16 tasks hand the rest back to the dispatcher
		            if (++iterations >= 16) {
		                f2.l_2 scheduler = mSerialExecutor.d;
		                // This same runnable is passed on with the current payload, which already
		                // holds the next task, so none is lost or run twice.
		                scheduler.n(mSerialExecutor, this);
		                break;
		            }
		        }						
			}
		}
	}
}
