/*
 * Keeps one app-wide looping alarm ringtone built from a saved URI, alongside static helpers that
 * pick the closest font in a family and build a straight-line path, and methods that log install
 * result codes. The ringtone is static and loaded only by getInstance, so play and stop do nothing
 * until that has run and found a ringtone.
 */
package app.ble;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


/**
 * Several roles share this one class (alarm ringtone, font and path helpers, profile-install
 * messages); the mode set by each constructor tells which role an instance was made for.
 */
public final class RingtonePlayer {

    /**
     * Both fields are static and volatile so the double-checked lock in getInstance sees a fully
     * assigned value from any thread.
     */
    public static volatile RingtonePlayer instance;
    public static volatile Ringtone ringtone;

    /**
     * Set to 0 for the instance from getInstance, 4 by the no-argument constructor and 10 by the
     * array-and-animator constructor; no method in this class reads it.
     */
    public final int mode;

    public RingtonePlayer(int mode) {
        this.mode = mode;
    }

    @Nullable
    public static Font selectFont(@NonNull FontFamily fontFamily, int style) {
        // Style bit 1 asks for bold (weight 700, otherwise 400) and bit 2 asks for italic slant;
        // for example, style 3 targets weight 700 italic.
        FontStyle fontStyle = new FontStyle((style & 1) != 0 ? 700 : 400, (style & 2) != 0 ? 1 : 0);
        Font font = fontFamily.getFont(0);
        // Starts from the first font and switches only to one that is strictly closer, so ties go
        // to the earliest font; the family needs at least one font.
        int bestDistance = fontStyleDistance(fontStyle, font.getStyle());
        for (int index = 1; index < fontFamily.getSize(); index++) {
            Font candidate = fontFamily.getFont(index);
            int distance = fontStyleDistance(fontStyle, candidate.getStyle());
            if (distance < bestDistance) {
                font = candidate;
                bestDistance = distance;
            }
        }
        return font;
    }

    public static RingtonePlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (RingtonePlayer.class) {
                if (instance == null) {
                    RingtonePlayer ringtonePlayer = new RingtonePlayer(0);
                    if (instance != null)
                        throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
                    SharedPreferences sharedPreferences = context.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE);
                    // With nothing saved, the default alarm URI is used.
                    String string = sharedPreferences.getString("alarm_uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
                    ringtone = RingtoneManager.getRingtone(context, Uri.parse(string));
                    // A saved URI that no longer resolves falls back to the default alarm. Usage
                    // and looping are set on whichever ringtone is used; the fallback may be null.
                    if (ringtone == null)
                        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    if (ringtone != null) {
                        ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                        ringtone.setLooping(true);
                    }
                    // published last, so no caller sees the instance before its ringtone is set up
                    instance = ringtonePlayer;
                }
            }
        }
        return instance;
    }

    public static int fontStyleDistance(@NonNull FontStyle fontStyle, @NonNull FontStyle otherStyle) {
        // Each full 100 units of weight difference costs 1, and a slant mismatch costs 2, the same
        // as a 200-unit weight gap. For a 700 upright target, a 400 italic font scores 3 + 2 = 5
        // and a 400 upright font scores 3. Integer division makes a 50-unit gap cost 0.
        return (Math.abs(fontStyle.getWeight() - otherStyle.getWeight()) / 100) + (fontStyle.getSlant() == otherStyle.getSlant() ? 0 : 2);
    }

    /**
     * Returns a new path holding one straight segment from the start point to the end point.
     */
    public static Path createLinePath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    public synchronized void playRingtone() {
        // The check calls isRingtonePlaying, which locks the same monitor this method already
        // holds; Java monitors are reentrant, so this does not block.
        if (ringtone != null && !isRingtonePlaying()) {
            ringtone.play();
        }
    }

    /**
     * Only the null check guards the stop, so this can be called whether or not anything is
     * playing.
     */
    public synchronized void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    public boolean isRingtonePlaying() {
        synchronized (this) {
            if (ringtone == null) {
                return false;
            }
            return ringtone.isPlaying();
        }
    }

    public RingtonePlayer() {
        this.mode = 4;
    }

    public RingtonePlayer(int[] values, ValueAnimator valueAnimator) {
        this.mode = 10;
    }

    /**
     * Maps install result codes to their names and logs them. Codes 6, 7 and 8 are logged as
     * errors together with the exception, and every other code is logged at debug level. Codes
     * without a case are logged with no name.
     */
    public void onResultReceived(int resultCode, Exception exception) {
        String resultMessage = "";
        switch (resultCode) {
            case 1:
                resultMessage = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultMessage = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultMessage = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultMessage = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultMessage = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultMessage = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultMessage = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultMessage = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultMessage = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultMessage = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                break;
        }
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", resultMessage, exception);
        } else {
            Log.d("ProfileInstaller", resultMessage);
        }
    }

    /**
     * Writes one fixed diagnostic line under the same log tag.
     */
    public void onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }
}
