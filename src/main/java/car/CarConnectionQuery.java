package car;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks the car connection provider how the phone is connected to a car. A MultiActionReceiver
 * whose type is not a screen's runs the query; the answer lands in type (0 not connected,
 * 1 Android Automotive, 2 Android Auto projection).
 */
public final class CarConnectionQuery {
    /**
     * The content authority that the car connection state is read from.
     */
    public static final Uri PROVIDER_URI = Uri.parse("content://androidx.car.app.connection");
    public final AsyncQueryHandler queryHandler;
    /**
     * Volatile because onQueryComplete writes it on the handler's looper thread while other
     * threads read it.
     */
    public volatile int type;

    public CarConnectionQuery(final Context context) {
        queryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
                // A missing provider, column or row means not connected.
                int state = 0;
                if (cursor != null) {
                    final int column = cursor.getColumnIndex("CarConnectionState");
                    // Only the first row is read.
                    if (column != -1 && cursor.moveToNext()) {
                        state = cursor.getInt(column);
                    }
                    // The cursor is closed here after reading.
                    cursor.close();
                }
                type = state;
            }
        };
    }
}
