package app.ble;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.datepicker.MaterialCalendar;

import action.ActionRunner;
import dialog.ButtonHandlerHolder;
import menu.ExpandableMenuItem;

/**
 * One listener for several unrelated views; mode decides how target is cast, and a wrong pairing
 * throws ClassCastException.
 */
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
            // Snackbar action that opens the app settings so Bluetooth permission can be granted.
            case 0: {
                BleUtils.openAppSettings(((TagConnectListener)this.target).tagManager.activity);
                return;
            }
            case 1: {
                // Switch between the two calendar selectors
                if (((MaterialCalendar)this.target).calendarSelector == 2)
                    ((MaterialCalendar)this.target).setSelector(1);
                else if (((MaterialCalendar)this.target).calendarSelector == 1)
                    ((MaterialCalendar)this.target).setSelector(2);
                return;
            }
            case 2: {
                Button button = ((ButtonHandlerHolder)this.target).button;
                ((ButtonHandlerHolder)this.target).handler.obtainMessage(1, ((ButtonHandlerHolder)this.target).dialog).sendToTarget();
                return;
            }
            case 3: {
                ((ActionRunner)this.target).run();
                return;
            }
            default:
                // Collapses an expanded toolbar action view, if any; no presenter or no expanded
                // item means nothing to collapse.
                ExpandableMenuItem collapseActionView = ((Toolbar)this.target).mExpandedMenuPresenter == null ? null : ((Toolbar)this.target).mExpandedMenuPresenter.expandedItem;
                if (collapseActionView != null)
                    collapseActionView.collapseActionView();
        }
    }
}
