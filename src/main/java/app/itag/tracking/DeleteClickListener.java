/*
 * Handles the positive button of the delete confirmation by submitting a TaskRunner with code 1
 * and the comma-separated position string to the activity's executor.
 */
package app.itag.tracking;

import app.ble.TaskRunner;

import android.content.DialogInterface;

public final class DeleteClickListener implements DialogInterface.OnClickListener
{
	public final ActionModeCallback owner;
	public final String ids;
	public DeleteClickListener(final ActionModeCallback owner, final String ids)
	{
		this.owner = owner;
		this.ids = ids;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// The which argument is ignored, because this listener is only set as the positive button.
		owner.activity.executor.submit(new TaskRunner(owner.activity, 1, ids));
	}
}
