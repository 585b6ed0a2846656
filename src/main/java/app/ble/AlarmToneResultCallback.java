package app.ble;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import garlera.app.itag.R;

/**
 * Result of the alarm tone picker: the picked tone is stored as alarm_uri and its title is shown.
 * A cancelled picker changes nothing.
 */
public final class AlarmToneResultCallback implements ActivityResultCallback<ActivityResult> {

    public final Activity activity;
    public final SharedPreferences preferences;
    public final TextView textView;

    public AlarmToneResultCallback(Activity activity, SharedPreferences prefs, TextView textView) {
        this.activity = activity;
        this.preferences = prefs;
        this.textView = textView;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        // A cancelled picker or a result without data keeps the stored tone.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // The picker returns a null uri for Silent; the old tone is kept.
        if (uri == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("alarm_uri", uri.toString());
        // apply updates the in-memory preferences at once, so the next getInstance already sees
        // the new alarm_uri.
        editor.apply();

        // The player loads its tone only once; without its instance the next getInstance loads
        // the new alarm_uri. A tone still ringing is stopped first, as it could not be stopped later.
        RingtonePlayer player = RingtonePlayer.instance;
        if (player != null) {
            player.stopRingtone();
            RingtonePlayer.instance = null;
        }

        String title;
        // as in SettingsActivity, a tone that cannot be read shows the unavailable text
        try {
            // getRingtone can return null for an unreadable uri; the resulting
            // NullPointerException also lands in the catch.
            title = RingtoneManager.getRingtone(activity, uri).getTitle(activity);
        } catch (Exception e) {
            title = activity.getString(R.string.unavailable);
        }
        textView.setText(title);
    }
}
