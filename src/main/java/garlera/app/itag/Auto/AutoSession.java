package garlera.app.itag.Auto;

import android.content.Intent;

import androidx.car.app.Screen;
import androidx.car.app.Session;

/**
 * Car app session; its first screen is the list of paired tags.
 */
public final class AutoSession extends Session {
	@Override
	public Screen onCreateScreen(Intent intent) {
		return new AutoDevicesScreen(getCarContext());
	}
}
