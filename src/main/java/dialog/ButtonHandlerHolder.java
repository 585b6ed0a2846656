package dialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import app.ble.ViewClickDispatcher;

/**
 * A dialog's button with the handler that dismisses the dialog: a click sends message 1 with the
 * dialog, and the handler dismisses it on the main thread after the click has been handled.
 */
public final class ButtonHandlerHolder
{
    public final Button button;
    public final DialogInterface dialog;
    /**
     * Returns true for every message, so each is consumed; only what 1 dismisses.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), message ->
    {
        if (message.what == 1)
            ((DialogInterface)message.obj).dismiss();
        return true;
    });

    public ButtonHandlerHolder(DialogInterface dialog, Button button)
    {
        this.dialog = dialog;
        this.button = button;
        // ViewClickDispatcher mode 2 receives this holder; it replaces any click listener already
        // on the button.
        button.setOnClickListener(new ViewClickDispatcher(2, this));
    }
}
