/*
 * Shows the info text with two menu actions: one opens a web site in a browser, the other sends
 * the selected part of the text to the Google Translate app through ACTION_PROCESS_TEXT. Snackbars
 * prompt the user when nothing is selected or the translate app is not installed.
 */
package garlera.app.itag;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

public class InfoActivity extends AppCompatActivity {
    public final InfoActivity self = this;
    public CoordinatorLayout rootLayout;
    public TextView infoText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Both views are read by the menu handler, so they must be set before any menu item is
        // handled.
        rootLayout = findViewById(R.id.rootLayout_info);
        infoText = findViewById(R.id.infoTextView);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_itag_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuOpenInfoSite) {
            Uri siteUri = Uri.parse("https://www.appmaker.example");
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, siteUri);
            // With no browser to resolve the intent, the handler falls through to the superclass
            // result.
            if (launchBrowser.resolveActivity(getPackageManager()) != null) {
                startActivity(launchBrowser);
                return true;
            }
        } else if (id == R.id.menuTranslateInfo) {
            Intent sendIntent = new Intent();
            sendIntent.setType("text/plain");
            sendIntent.setAction(Intent.ACTION_PROCESS_TEXT);
            // Limiting the intent to the translate package makes resolveActivity return null when
            // that app is not installed.
            sendIntent.setPackage("com.google.android.apps.translate");
            if (sendIntent.resolveActivity(self.getPackageManager()) != null) {
                int selectionStart = infoText.getSelectionStart();
                int selectionEnd = infoText.getSelectionEnd();
                String mytext = "";
                //no selection gives -1; a backward selection has its start after its end
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    // A backward selection from 10 to 4 takes substring(4, 10).
                    mytext = infoText.getText().toString().substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
                }
                if (mytext.isEmpty()) {
                    // With no text selected the user is prompted instead of being sent an empty
                    // request.
                    Snackbar.make(rootLayout, R.string.select_text_nag, Snackbar.LENGTH_SHORT).show();
                } else {
                    sendIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, mytext);

                    // Start the activity
                    startActivity(sendIntent);
                }
            } else {
                Snackbar.make(rootLayout, R.string.no_translation_nag, Snackbar.LENGTH_SHORT).show();
            }
            // The item counts as handled whether a translation was started or a snackbar was
            // shown.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
