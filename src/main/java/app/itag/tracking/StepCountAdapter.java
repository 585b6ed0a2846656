/*
 * Binds StepRecord items to steps_listitem rows in the step-count list, showing the formatted
 * start time, end time and step count of each record. A ViewHolder is stored as the row's tag, so
 * the three lookups by id happen only when a row is first inflated and recycled rows reuse them.
 */
package app.itag.tracking;

import app.ble.BleUtils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import garlera.app.itag.MotionSensors.StepCountListActivity;
import garlera.app.itag.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public final class StepCountAdapter extends ArrayAdapter<StepRecord>
{
	public final ArrayList<StepRecord> items;
	public final int layoutResId;
	public final StepCountListActivity activity;
	public StepCountAdapter(StepCountListActivity activity, ArrayList<StepRecord> stepRecords)
	{
		// the activity serves as the context
		super(activity, R.layout.steps_listitem, stepRecords);
		this.activity = activity;
		items = stepRecords;
		layoutResId = R.layout.steps_listitem;
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent)
	{
		// A new holder is made on each call, but it is thrown away when a recycled view supplies
		// its tagged holder.
		ViewHolder holder = new ViewHolder();
		if (convertView == null)
		{
			// inflate the row view
			convertView = activity.getLayoutInflater().inflate(layoutResId, null);

			holder.nameView = convertView.findViewById(R.id.triptitle);
			holder.detailView = convertView.findViewById(R.id.tripdetail);
			holder.countView = convertView.findViewById(R.id.tripcount);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameView.setText(BleUtils.formatTimestamp(items.get(position).startTime));
		holder.detailView.setText(BleUtils.formatTimestamp(items.get(position).endTime));
		// With zero fraction digits and locale grouping, 12345 steps shows as "12,345" in an
		// English locale.
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(0);
		holder.countView.setText(format.format(items.get(position).steps));
		return convertView;
	}
}
