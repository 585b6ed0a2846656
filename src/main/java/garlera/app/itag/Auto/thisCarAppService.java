package garlera.app.itag.Auto;

import androidx.car.app.n_2;

/**
 * Car app service entry point, with all behaviour inherited from n_2.
 */
public class thisCarAppService extends n_2 {
}
