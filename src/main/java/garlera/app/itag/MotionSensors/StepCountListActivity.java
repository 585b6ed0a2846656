/*
 * Shows the step records in a list that allows several to be selected: onCreate binds
 * StepCountAdapter over the records list and hands selection to ActionModeCallback, onStart queues
 * a reload on a background thread, and onDestroy stops that thread. The adapter is given this same
 * records list, so the rows shown are this field's contents.
 */
package garlera.app.itag.MotionSensors;

import app.ble.ListRefreshRunnable;
import app.ble.ProgressBarUpdater;
import app.itag.tracking.ActionModeCallback;
import app.itag.tracking.StepCountAdapter;
import app.itag.tracking.StepRecord;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import garlera.app.itag.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Step log screen: the stored step records, several of which can be selected and deleted.
 */
public class StepCountListActivity extends AppCompatActivity {
    public final StepCountListActivity context = this;
    /**
     * Bound to the main looper, so work posted from the executor's thread runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so reloads queued by repeated onStart calls run one after another, never at
     * once.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ArrayList<StepRecord> records = new ArrayList<>();
    public StepCountAdapter listAdapter;
    public ListView layout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steps);

        layout = findViewById(R.id.steps_list);
        listAdapter = new StepCountAdapter(context, records);
        layout.setAdapter(listAdapter);
        // This mode starts an action mode on a long press; the listener set next receives the
        // selection and its menu.
        layout.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        layout.setMultiChoiceModeListener(new ActionModeCallback(context, layout));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (executor != null && !executor.isShutdown()) {
            // shutdown lets a running or queued reload finish; it does not interrupt it.
            executor.shutdown();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // the records are read again each time the screen comes back
        if (executor != null && !executor.isShutdown()) {
            // The isShutdown check keeps submit from throwing RejectedExecutionException once the
            // executor has been shut down.
            executor.submit(new ListRefreshRunnable(8, context));
        }
    }

    // Posted on the bar itself, so it runs after the show posted the same way.
    public static void hideProgressBar(StepCountListActivity activity, ProgressBar progressBar) {
        progressBar.post(new ProgressBarUpdater(progressBar, 4));
    }
}
