package garlera.app.itag.Auto;

import androidx.car.app.z_2;

/**
 * Car app session, with all behaviour inherited from z_2.
 */
public final class AutoSession extends z_2 {
}
