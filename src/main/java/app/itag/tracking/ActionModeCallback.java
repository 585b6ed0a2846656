/*
 * Runs the contextual action mode for picking several rows at once in the step-count list of a
 * StepCountListActivity. When the mode starts it inflates its menu, and each time a row's check
 * changes it retitles the bar with the number of checked rows. A click on the edit item opens a
 * choice dialog whose picks go to a DialogChoiceListener with code 1. A click on the delete item
 * joins the checked positions into a comma-separated string and asks for confirmation, and a
 * DeleteClickListener carries out the deletion.
 */
package app.itag.tracking;

import app.ble.DialogChoiceListener;

import android.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import garlera.app.itag.MotionSensors.StepCountListActivity;
import garlera.app.itag.R;

import java.util.Locale;

public final class ActionModeCallback implements AbsListView.MultiChoiceModeListener
{
	public final StepCountListActivity activity;
	public final ListView listView;
	public ActionModeCallback(final StepCountListActivity activity, final ListView listView)
	{
		this.activity = activity;
		this.listView = listView;
	}
	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		AlertDialog.Builder builder;
		// On the edit path the dialog opens and the action mode stays active; only the delete path
		// calls mode.finish().
		if (item.getItemId() == R.id.editStepTime) // if editing
		{
			// choose an action or cancel
			final CharSequence[] actions = {
					activity.getString(R.string.editSelected),
					activity.getString(R.string.cancel_action)
					};
			builder = new AlertDialog.Builder(activity.context);
			builder.setItems(actions, new DialogChoiceListener(1, this));
			builder.setNegativeButton(activity.getString(R.string.okgotit), null);
			builder.create();
			builder.show();
			// result goes to DialogInterface.OnClickListener
		}
		else
		if (item.getItemId() == R.id.deleteStepTime)
		{
			// confirm deletion of the checked rows
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			// Keys of the SparseBooleanArray are list positions, not database row ids; for
			// example, keys 2 and 5 both marked true build "2,5".
			String checkedIds = ""; // comma-separated checked positions
			for (int i = 0; i < checked.size(); i++)
			{
				// If item is checked then add it to the list
				if (checked.valueAt(i))
				{
					checkedIds += Integer.toString(checked.keyAt(i));
					if (i + 1 != checked.size())
					{
						checkedIds += ",";
					}
				}
			}
			// show confirm dialog
			String alertMessage = String.format(Locale.getDefault(), "%s %d %s", activity.getString(R.string.removeSelected), listView.getCheckedItemCount(), activity.getString(R.string.qmark));
			// With no row checked no dialog opens, but action mode still finishes.
			if (listView.getCheckedItemCount() > 0)
			{
				builder = new AlertDialog.Builder(activity.context);
				builder.setTitle(activity.getString(R.string.removeSelected));
				builder.setMessage(alertMessage);
				builder.setPositiveButton(activity.getString(R.string.yes), new DeleteClickListener(this, checkedIds));
				builder.setNegativeButton(activity.getString(R.string.okgotit), null);
				builder.create();
				builder.show();
			}
			// The position string was already built above, so the confirm listener keeps it even
			// though ending the mode clears the list's checks.
			mode.finish();
		}
		// Returns true for every item id, so the framework treats each click as handled, including
		// ids neither branch matches.
		return true;
	}
	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	@Override
	public final void onDestroyActionMode(ActionMode mode)
	{
	}
	@Override
	public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
	{
		// With 3 rows checked the title reads "3 " followed by the checkedItems string.
		mode.setTitle(Integer.toString(listView.getCheckedItemCount()) + " " + activity.getString(R.string.checkedItems));
	}
	@Override
	public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
	{
		// Returning false tells the framework this call made no change to the menu.
		return false;
	}

}
