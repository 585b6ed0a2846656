/*
 * Receives location fixes for a LocationFinder and stores each non-null fix in the finder field
 * that kind selects.
 */
package app.ble;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationConsumer implements Consumer<Location> {
	public final LocationFinder fromLocationFinder;
	public final int kind;

	public LocationConsumer(LocationFinder fromLocationFinder, int kind) {
		this.kind=kind;
		this.fromLocationFinder=fromLocationFinder;		
	}
       
    @Override
    public void accept(Location location) {
    	// A null location returns before any assignment, so the finder keeps its previous fix for
    	// that source.
    	switch(this.kind) {
    		case 0 -> {
        		if(location == null)
                    return;
            	// Kind 0 fills the fused fix, 1 the network fix, and any other kind the gps fix.
            	fromLocationFinder.fusedLocation = location;    			        			
    		}
    		case 1 -> {
        		if(location == null)
                    return;
            	fromLocationFinder.networkLocation = location;                            			
    		}
    		default -> {
        		if(location == null)
                    return;
            	fromLocationFinder.gpsLocation = location;                            			
    		}
    	}
    }
}
