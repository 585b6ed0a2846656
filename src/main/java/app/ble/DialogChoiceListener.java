/*
 * Handles a press in an alert dialog, with behaviour chosen by an integer mode fixed at
 * construction. Mode 0 expects a TagActionListener owner whose own owner is a DeviceListAdapter
 * and whose payload is a PairedDevice, and it queues a DeviceTask with code 0 for that device's
 * MAC address on the adapter's executor. Any other mode expects an ActionModeCallback owner and
 * checks or unchecks every row of its list.
 */
package app.ble;

import android.content.DialogInterface;

import app.itag.tracking.ActionModeCallback;

import java.util.concurrent.RejectedExecutionException;

public final class DialogChoiceListener implements DialogInterface.OnClickListener
{
	/**
	 * Cast according to mode, so a mode and owner type that do not match make onClick throw
	 * ClassCastException.
	 */
	public final Object owner;
	public final int mode;

	public DialogChoiceListener(int mode, Object owner)
	{
		this.mode = mode;
		this.owner = owner;
	}

	// Mode 0 deletes the tag, any other mode checks or unchecks all list items
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		switch (this.mode)
		{
			case 0: {
				TagActionListener tagActionListener = (TagActionListener)this.owner;
				// The task is queued only while the executor exists and is not shut down. A
				// rejection from a shutdown that races this check is swallowed, so the press then
				// does nothing.
				if (((DeviceListAdapter)tagActionListener.owner).executor != null && !((DeviceListAdapter)tagActionListener.owner).executor.isShutdown())
				{
					try
					{
						((DeviceListAdapter)tagActionListener.owner).executor.submit(new DeviceTask((DeviceListAdapter)tagActionListener.owner, ((PairedDevice)tagActionListener.payload).macAddress, 0));
					}
					catch (RejectedExecutionException e)
					{
						// Not much we can do here :)
					}
				}
				return;
			}
			default: {
				ActionModeCallback actionModeCallback = (ActionModeCallback)this.owner;
				int items = actionModeCallback.listView.getCount();
				// id is the index of the chosen dialog item: 0 checks all rows, 1 unchecks all,
				// and any other value changes nothing.
				switch (id)
				{
					case 0:
					{
						for (int i = 0; i < items; i++)
						{
							actionModeCallback.listView.setItemChecked(i, true);
						}
						break;
					}
					case 1:
					{
						for (int i = 0; i < items; i++)
						{
							actionModeCallback.listView.setItemChecked(i, false);
						}
						break;
					}
				}
				return;
			}
		}
	}
}
