package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import garlera.app.itag.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Custom ExpandableListAdapter for displaying grouped devices.
 */
public final class DeviceListAdapter extends BaseExpandableListAdapter {
    // a handler bound to the main thread, used by background tasks to update the UI
    public final Handler handler = new Handler(Looper.getMainLooper());
    // reference to the activity for resource access (resources, context)
    public final MainActivity activity;
    /**
     * Fields are public so the task and listener classes can reach the activity, handler and lists
     * directly.
     */
    public final BluetoothAdapter bluetoothAdapter;
    public final ProgressBar progressBar;
    public final ExpandableListView listView;
    public final ExecutorService executor;
    // reference to the group titles
    public final ArrayList<String> groups;
    // reference to the list of devices, mapped by groups
    public final HashMap<String, ArrayList<PairedDevice>> childrenByGroup;

    /**
     * Constructor for the adapter.
     *
     * @param activity         MainActivity context
     * @param listView         the list view showing the devices
     * @param executor         executor for background work
     * @param bluetoothAdapter the Bluetooth adapter
     * @param progressBar      the progress indicator
     * @param groups           List of group names
     * @param childrenByGroup  Mapping of group -> list of children
     */
    public DeviceListAdapter(MainActivity activity, ExpandableListView listView, ExecutorService executor,
            BluetoothAdapter bluetoothAdapter, ProgressBar progressBar, ArrayList<String> groups,
            HashMap<String, ArrayList<PairedDevice>> childrenByGroup) {
        this.activity = activity;
        this.bluetoothAdapter = bluetoothAdapter;
        this.progressBar = progressBar;
        this.listView = listView;
        this.executor = executor;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
    }

    /**
     * Returns whether an active connection exists for the given device.
     */
    public static boolean isConnected(PairedDevice device) {
        // A device counts as connected only if it is in the shared connection map and its
        // connected flag is set; being registered alone is not enough.
        ConcurrentHashMap connections = BleUtils.connectedDevices;
        if (connections.containsKey(device.macAddress)) {
            PairedDevice connection = (PairedDevice) connections.get(device.macAddress);
            if (connection != null && connection.connected.get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        // Any lookup failure, such as a bad position or missing group, yields null instead of
        // throwing.
        try {
            if (childrenByGroup.containsKey(groups.get(groupPosition))) {
                ArrayList<PairedDevice> devices = childrenByGroup.get(groups.get(groupPosition));
                if(devices != null) {
                    return devices.get(childPosition);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, matching hasStableIds returning false.
        return childPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Can be null when the lookup fails; a later dereference then throws into the catch, which
        // returns the row unchanged.
        PairedDevice device = (PairedDevice) this.getChild(groupPosition, childPosition);

        // "inflate" GUI components only once for performance optimization reasons
        TagViewHolder holder = new TagViewHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout's root layout params are not applied.
            convertView = inflater.inflate(2131492917, null);

            holder.nameText = convertView.findViewById(2131296503);
            holder.connectButton = convertView.findViewById(2131296499);
            holder.container = convertView.findViewById(2131296802);
            holder.findButton = convertView.findViewById(2131296506);
            holder.detailsButton = convertView.findViewById(2131296501);
            holder.rssiButton = convertView.findViewById(2131296505);
            holder.soundButton = convertView.findViewById(2131296504);
            holder.refreshButton = convertView.findViewById(2131296498);
            holder.historyButton = convertView.findViewById(2131296502);
            holder.deleteButton = convertView.findViewById(2131296500);
            convertView.setTag(holder);
        } else {
            // Recycled rows keep their old visibility and icons, so every branch below must set
            // each button explicitly.
            holder = (TagViewHolder) convertView.getTag();
        }

        /*
         * Main part: Render the row for the devices list
         * - Group 0 -> paired devices
         * - Group 1 -> scanned devices
         */
        try {
            // Scanned devices
            if (groupPosition == 1) {
                // Scanned rows show only the connect button; every other control is hidden.
                holder.connectButton.setIconResource(2131230858);
                // show the device name
                holder.nameText.setText(device.name);
                // hide the details panel and all action buttons
                holder.container.setVisibility(View.GONE);
                holder.findButton.setVisibility(View.GONE);
                holder.rssiButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.soundButton.setVisibility(View.GONE);
                holder.refreshButton.setVisibility(View.GONE);
                holder.historyButton.setVisibility(View.GONE);
                holder.detailsButton.setVisibility(View.GONE);

            } else if (groupPosition == 0) { // Paired devices
                // check whether device is connected
                boolean isConnected = isConnected(device);

                String macAddress = device.macAddress;
                String name = device.name;

                if (isConnected) {
                    // actually connected to the device
                    holder.connectButton.setIconResource(2131230867);
                    holder.nameText.setText(name);
                    holder.container.setVisibility(View.VISIBLE);
                    holder.findButton.setVisibility(View.GONE);
                    holder.rssiButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.soundButton.setVisibility(View.VISIBLE);
                    holder.refreshButton.setVisibility(View.VISIBLE);
                    holder.historyButton.setVisibility(View.GONE);
                    holder.detailsButton.setVisibility(View.GONE);
                    // the icon reflects the connection's current state
                    PairedDevice connection = BleUtils.connectedDevices.get(macAddress);
                    // Alert state 1 with an active connection picks the first icon; any other
                    // state picks the second.
                    if (connection != null && connection.getGatt() != null && connection.alertLevel.get() == 1) {
                        holder.soundButton.setIconResource(2131230860);
                    } else {
                        holder.soundButton.setIconResource(2131230861);
                    }
                } else { // paired, not connected
                    // animated icon while a connection for this device is registered
                    if (BleUtils.connectedDevices.containsKey(macAddress)) {
                        // The animated drawable marks a device that is registered but not yet
                        // connected.
                        holder.connectButton.setIconResource(2131230842);
                        ((AnimationDrawable) holder.connectButton.getIcon()).start();
                    } else {
                        holder.connectButton.setIconResource(2131230866);
                    }

                    holder.nameText.setText(name);
                    holder.container.setVisibility(View.GONE);
                    holder.findButton.setVisibility(View.VISIBLE);
                    holder.rssiButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.soundButton.setVisibility(View.GONE);
                    holder.refreshButton.setVisibility(View.GONE);
                    holder.historyButton.setVisibility(View.VISIBLE);
                    holder.detailsButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // On a render error the row is returned without click listeners.
            return convertView;
        }

        /*
         * Now set the click listeners.
         */
        try {
            // Listeners are reattached on every bind so a recycled row acts on the device it now
            // shows, not the earlier one. The integer picks the action.
            holder.rssiButton.setOnClickListener(new TagActionListener(this, 0, device));
            holder.refreshButton.setOnClickListener(new TagActionListener(this, 1, device));
            MaterialButton showButton = holder.soundButton;
            showButton.setOnClickListener(new ToggleIconClickListener(this, device, showButton));
            holder.historyButton.setOnClickListener(new TagActionListener(this, 2, device));
            holder.deleteButton.setOnClickListener(new TagActionListener(this, 3, device));
            holder.findButton.setOnClickListener(new TagActionListener(this, 4, device));
            holder.detailsButton.setOnClickListener(new TagActionListener(this, 5, device));
            // The group position is passed so the listener can tell a scanned row from a paired
            // one.
            holder.connectButton.setOnClickListener(new TagConnectListener(this, groupPosition, device));
        } catch (Exception e) {
        }

        // finally return the whole row
        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getChildrenCount(int groupPosition) {
        try {
            // A missing group list makes get return null, and the resulting exception is caught,
            // giving 0.
            return (childrenByGroup == null || groups == null) ? 0 : childrenByGroup.get(groups.get(groupPosition)).size(); // otherwise returns the row count for that group
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getGroupCount() {
        return groups.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // With no group list the recycled view, possibly null, is returned untouched.
        if(groups == null) {
            return convertView;
        }

        try {
            /*
             * We can optimize the performance by implementing the "Holder pattern".
             * However, the GroupView on the Device list gets only "inflated" once per group,
             * so it is not absolutely necessary.
             */
            View groupView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                );
                groupView = inflater.inflate(2131492914, null);
            } else {
                groupView = convertView;
            }

            // Positions past the list leave the title unset instead of throwing.
            if (groupPosition < groups.size()) {
                String groupTitle = groups.get(groupPosition);
                TextView txtViewTitle = groupView.findViewById(2131296450);
                txtViewTitle.setTypeface(null, Typeface.BOLD);
                txtViewTitle.setText(groupTitle);
            }

            return groupView;
        } catch (Exception e) {
            return convertView;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasStableIds() {
        // False since ids are positions that move as devices are added or removed.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
