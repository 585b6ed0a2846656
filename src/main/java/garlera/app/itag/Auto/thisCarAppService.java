package garlera.app.itag.Auto;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * Car app service entry point; it accepts every host and opens an AutoSession.
 */
public class thisCarAppService extends CarAppService {
	@Override
	public HostValidator createHostValidator() {
		return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
	}

	@Override
	public Session onCreateSession() {
		return new AutoSession();
	}
}
