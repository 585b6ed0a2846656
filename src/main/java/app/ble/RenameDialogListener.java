/*
 * Applies a name typed into the rename dialog. On the positive button it trims the text and
 * validates it. A valid name queues a DeviceSaveTask on the adapter's executor for the tag's
 * address, and an invalid one shows a snackbar with the naming rules.
 */
package app.ble;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import garlera.app.itag.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.RejectedExecutionException;

public final class RenameDialogListener implements DialogInterface.OnClickListener
{
	public final DeviceListAdapter tagManager;
	public final EditText nameInput;
	public final String address;

	public RenameDialogListener(DeviceListAdapter tagManager,
								EditText input,
								String address)
	{
		this.tagManager = tagManager;
		this.nameInput = input;
		this.address = address;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		String name = "";
		if (this.nameInput.getText() != null)
			name = this.nameInput.getText().toString().trim();
		// The trimmed name must be non-empty and contain only letters, digits, combining marks,
		// connector punctuation, space separators and dots. For example, "Keys 2" passes, while
		// "Keys!" fails on the '!'.
		boolean nameOk = !name.isEmpty() && name.matches("^[\\p{M}\\p{L}\\p{N}\\p{Pc}\\p{Zs}.]*$");
		if (nameOk)
		{
			if (this.tagManager.executor != null && !this.tagManager.executor.isShutdown())
				try
				{
					this.tagManager.executor.submit(new DeviceSaveTask(this.tagManager, this.address, name));
				}
				catch (RejectedExecutionException e)
				{
					// Not much we can do here :)
				}
		}
		else
		{
			View container = this.tagManager.activity.findViewById(R.id.rootLayout);
			Snackbar.make(container, R.string.naming_conditions, Snackbar.LENGTH_LONG).show();
		}
	}
}
