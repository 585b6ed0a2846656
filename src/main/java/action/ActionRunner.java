package action;

import android.view.View;

import app.ble.ViewClickDispatcher;

/**
 * Runs its action when the view it was made for is clicked.
 */
public final class ActionRunner implements Runnable
{
    public final Runnable action;

    public ActionRunner(View view, Runnable action)
    {
        this.action = action;
        // ViewClickDispatcher mode 3 receives this runner; it replaces any click listener already
        // on the view.
        view.setOnClickListener(new ViewClickDispatcher(3, this));
    }

    @Override
    public void run()
    {
        action.run();
    }
}
