/*
 * Caches the three text views of one step-list row for StepCountAdapter.
 */
package app.itag.tracking;

import com.google.android.material.textview.MaterialTextView;

public final class ViewHolder
{
	public MaterialTextView nameView; // start time
	public MaterialTextView detailView; // end time
	public MaterialTextView countView;
}
