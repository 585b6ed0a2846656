/*
 * Dispatches a click by integer mode to a target of the matching type. Mode 0 opens the app
 * settings for a TagConnectListener's activity. Mode 2 sends message code 1 with the holder's
 * dialog to its handler, and mode 3 runs an ActionRunner. Other modes, including 1, do nothing.
 */
package app.ble;

import android.view.View;

import action.ActionRunner;
import dialog.ButtonHandlerHolder;

public final class ViewClickDispatcher implements View.OnClickListener
{
    public final Object target;
    public final int mode;

    public ViewClickDispatcher(int mode, Object target)
    {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view)
    {
        switch (this.mode)
        {
            case 0: {
                BleUtils.openAppSettings(((TagConnectListener)this.target).tagManager.activity);
                return;
            }
            case 2: {
                ((ButtonHandlerHolder)this.target).handler.obtainMessage(1, ((ButtonHandlerHolder)this.target).dialog).sendToTarget();
                return;
            }
            case 3: {
                ((ActionRunner)this.target).run();
                return;
            }
        }
    }
}
