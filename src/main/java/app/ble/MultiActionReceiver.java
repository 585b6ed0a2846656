/*
 * Dispatches each broadcast by the type fixed at construction, and casts target to the class that
 * branch expects on every delivery, so a mismatched target fails with a ClassCastException only
 * when a broadcast arrives. Tracker branches turn system power, battery and storage actions into a
 * Boolean state on the tracker. The activity branch shows Snackbars and refreshes the device list,
 * and the car-screen branch redraws or reloads its paired list on the screen's executor. Every
 * other type ignores the intent and restarts a car connection query, and because arrow cases do
 * not fall through, exactly one branch runs.
 */
package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.snackbar.Snackbar;

import car.CarConnectionQuery;
import checks.ParamChecks;
import constraints.BatteryLevelTracker;
import constraints.BroadcastTracker;
import constraints.ChargingTracker;
import constraints.StorageTracker;
import garlera.app.itag.MainActivity;
import garlera.app.itag.R;
import garlera.app.itag.Auto.AutoDevicesScreen;
import work.LogHelper;

/**
 * One receiver class with several jobs: type selects how target is cast and handled. 1 is a
 * constraint tracker, 0 the main activity, 3 the car screen, and any other value a car
 * connection query.
 */
public final class MultiActionReceiver extends BroadcastReceiver {
    /**
     * Object the work is done on; its runtime class must match type, because each branch casts it
     * without checking.
     */
    public final Object target;
    /**
     * Set once at construction and never changed, so one instance always handles broadcasts the
     * same way.
     */
    public final int type;

    public MultiActionReceiver(final int type, final Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        switch (type) {
            // Tracker branch: the tracker's kind picks the action set, 0 for charging, 1 for
            // battery level and any other value for storage; actions outside the chosen set leave
            // the state untouched.
            case 1 -> {
                ParamChecks.checkParameterNotNull(context, "context");
                ParamChecks.checkParameterNotNull(intent, "intent");
                final BroadcastTracker constraintController = (BroadcastTracker) target;

                ParamChecks.checkParameterNotNull(intent, "intent");
                switch (constraintController.kind) {
                    case 0:
                        // The action is checked before logging, so a null action neither logs nor
                        // changes state.
                        if (intent.getAction() == null) {
                            break;
                        }
                        LogHelper.getInstance().debug(ChargingTracker.TAG, "Received " + intent.getAction());
                        String action = intent.getAction();
                        if (action == null) {
                            break;
                        }
                        // The plugged-in actions and the charging actions map to the same states,
                        // so either source sets the tracker; for example ACTION_POWER_DISCONNECTED
                        // and DISCHARGING both give FALSE.
                        switch (action) {
                            case "android.intent.action.ACTION_POWER_CONNECTED" :
                                constraintController.setState(Boolean.TRUE);
                                break;
                            case "android.intent.action.ACTION_POWER_DISCONNECTED" :
                                constraintController.setState(Boolean.FALSE);
                                break;
                            case "android.os.action.CHARGING" :
                                constraintController.setState(Boolean.TRUE);
                                break;
                            case "android.os.action.DISCHARGING" :
                                constraintController.setState(Boolean.FALSE);
                            default:
                                break;
                        }
                        break;
                    case 1:
                        if (intent.getAction() == null) {
                            break;
                        }
                        LogHelper.getInstance().debug(BatteryLevelTracker.TAG, "Received " + intent.getAction());
                        String action1 = intent.getAction();
                        if (action1 != null) {
                            switch (action1) {
                                // BATTERY_OKAY restores TRUE after BATTERY_LOW has set FALSE; any
                                // other battery broadcast is ignored.
                                case "android.intent.action.BATTERY_OKAY" :
                                    constraintController.setState(Boolean.TRUE);
                                    break;
                                case "android.intent.action.BATTERY_LOW" :
                                    constraintController.setState(Boolean.FALSE);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        if (intent.getAction() == null) {
                            break;
                        }
                        LogHelper.getInstance().debug(StorageTracker.TAG, "Received " + intent.getAction());
                        String action2 = intent.getAction();
                        if (action2 != null) {
                            switch (action2) {
                                // Storage follows the same pattern: OK means the constraint holds,
                                // and LOW means it does not.
                                case "android.intent.action.DEVICE_STORAGE_OK" :
                                    constraintController.setState(Boolean.TRUE);
                                    break;
                                case "android.intent.action.DEVICE_STORAGE_LOW" :
                                    constraintController.setState(Boolean.FALSE);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            }
            // Activity branch: action names are compared ignoring case, and each matching
            // connection event shows a Snackbar naming the device from the devicename extra, then
            // refreshes the list adapter and keeps group 0 expanded with group 1 collapsed;
            // unmatched actions do nothing.
            case 0 -> {
                if (intent.getAction() != null) {
                    final MainActivity activity = (MainActivity) target;
                    if (intent.getAction().equalsIgnoreCase("INTENTACTION_CONNECTED_IN_FOREGROUND")) {
                        // The progress update is posted to the view rather than applied here, so
                        // it runs from the view's message queue; connect, connect-failure and
                        // GATT-failure outcomes pass 2 to the updater, while disconnect and loss
                        // leave the bar alone.
                        activity.scanProgress.post(new ProgressBarUpdater(activity.scanProgress, 2));
                        Snackbar.make(activity.rootLayout, BleUtils.concatStrings(activity.getString(R.string.connected_label), ": ", intent.getStringExtra("devicename")), Snackbar.LENGTH_LONG).show();
                        activity.deviceListAdapter.notifyDataSetChanged();
                        activity.deviceList.expandGroup(0);
                        activity.deviceList.collapseGroup(1);
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_DISCONNECTED_IN_FOREGROUND")) {
                        Snackbar.make(activity.rootLayout, BleUtils.concatStrings(activity.getString(R.string.disconnected_label), ": ", intent.getStringExtra("devicename")), Snackbar.LENGTH_LONG).show();
                        activity.deviceListAdapter.notifyDataSetChanged();
                        activity.deviceList.expandGroup(0);
                        activity.deviceList.collapseGroup(1);
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_CLOSED_IN_FOREGROUND")) {
                        Snackbar.make(activity.rootLayout, BleUtils.concatStrings(activity.getString(R.string.devicelost_label), ": ", intent.getStringExtra("devicename")), Snackbar.LENGTH_LONG).show();
                        activity.deviceListAdapter.notifyDataSetChanged();
                        activity.deviceList.expandGroup(0);
                        activity.deviceList.collapseGroup(1);
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_UNABLE_TO_CONNECT_IN_FOREGROUND")) {
                        activity.scanProgress.post(new ProgressBarUpdater(activity.scanProgress, 2));
                        Snackbar.make(activity.rootLayout, BleUtils.concatStrings(activity.getString(R.string.unable_to_connect_label), ": ", intent.getStringExtra("devicename")), Snackbar.LENGTH_LONG).show();
                        activity.deviceListAdapter.notifyDataSetChanged();
                        activity.deviceList.expandGroup(0);
                        activity.deviceList.collapseGroup(1);
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_GATTFAILURE")) {
                        activity.scanProgress.post(new ProgressBarUpdater(activity.scanProgress, 2));
                        // No device name is read for this action; the message comes from the
                        // string resource id alone and is shown for the short duration.
                        Snackbar.make(activity.rootLayout, 2131820629, Snackbar.LENGTH_SHORT).show();
                        activity.deviceListAdapter.notifyDataSetChanged();
                        activity.deviceList.expandGroup(0);
                        activity.deviceList.collapseGroup(1);
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_STOPSERVICE_IN_FOREGROUND")) {
                        activity.deviceListAdapter.notifyDataSetChanged();
                        activity.deviceList.expandGroup(0);
                        activity.deviceList.collapseGroup(1);
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_RSSIVALUE")) {
                        // Mostra o nome do dispositivo e o valor de intensidade de sinal recebido.
                        String rssivalue = intent.getStringExtra("rssivalue");
                        // displayName stays empty unless the macaddress extra names an entry in
                        // BleUtils.connectedDevices whose connected flag is set, so a reading from
                        // an unknown or disconnected address is shown without a device name.
                        String displayName = "";

                        String selectedAddr = intent.getStringExtra("macaddress");

                        if (selectedAddr != null && BleUtils.connectedDevices.containsKey(selectedAddr)) {
                            PairedDevice device = BleUtils.connectedDevices.get(selectedAddr);
                            if (device != null && device.connected.get()) {
                                displayName = device.name;
                            }
                        }

                        if (rssivalue != null) {
                            // When the reading equals the text of the same resource used for the
                            // GATT-failure message, it is shown without the dBm unit; any other
                            // value, for example -67, becomes the name, the signal label, -67 and
                            // then the dBm label.
                            if (!rssivalue.equalsIgnoreCase(activity.getString(2131820629))) {
                                Snackbar.make(activity.rootLayout, BleUtils.concatStrings(displayName, " ", activity.getString(R.string.signal_strength), ": ", rssivalue, " ", activity.getString(R.string.dbm_label)), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(activity.rootLayout, BleUtils.concatStrings(displayName, " ", activity.getString(R.string.signal_strength), ": ", rssivalue), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_BATTERYVALUE")) {
                        // Mostra o nome do dispositivo e o valor de bateria recebido.
                        String batteryvalue = intent.getStringExtra("batteryvalue");
                        // Same name lookup as in the signal-strength branch.
                        String displayName = "";

                        String selectedAddr = intent.getStringExtra("macaddress");

                        if (selectedAddr != null && BleUtils.connectedDevices.containsKey(selectedAddr)) {
                            PairedDevice device = BleUtils.connectedDevices.get(selectedAddr);
                            if (device != null && device.connected.get()) {
                                displayName = device.name;
                            }
                        }

                        if (batteryvalue != null) {
                            // Battery readings follow the same rule: a normal value such as 80 has
                            // the percent label appended right after it, a value equal to that
                            // resource text is shown bare, and a null batteryvalue shows nothing.
                            if (!batteryvalue.equalsIgnoreCase(activity.getString(2131820629))) {
                                Snackbar.make(activity.rootLayout, BleUtils.concatStrings(displayName, " ", activity.getString(R.string.battery_label), ": ", batteryvalue, activity.getString(R.string.batterypercent_label)), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(activity.rootLayout, BleUtils.concatStrings(displayName, " ", activity.getString(R.string.battery_label), ": ", batteryvalue), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            // Car-screen branch: connection-state actions mark the template invalid so the screen
            // rebuilds it, while unable-to-connect and GATT failures leave the screen unchanged.
            case 3 -> {
                if (intent.getAction() != null) {
                    final AutoDevicesScreen screen = (AutoDevicesScreen) target;
                    if (intent.getAction().equalsIgnoreCase("INTENTACTION_CONNECTED_IN_FOREGROUND")) {
                        intent.getStringExtra("devicename");
                        screen.invalidateTemplate();
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_DISCONNECTED_IN_FOREGROUND")) {
                        intent.getStringExtra("devicename");
                        screen.invalidateTemplate();
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_CLOSED_IN_FOREGROUND")) {
                        intent.getStringExtra("devicename");
                        screen.invalidateTemplate();
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_UNABLE_TO_CONNECT_IN_FOREGROUND")) {
                        intent.getStringExtra("devicename");
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_GATTFAILURE")) {
                        // falha de GATT: nada a fazer neste ecrã
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_STOPSERVICE_IN_FOREGROUND")) {
                        screen.invalidateTemplate();
                    } else if (intent.getAction().equalsIgnoreCase("INTENTACTION_PAIREDDEVICELIST_CHANGED")) {
                        // The list is emptied first and refilled by ListRefreshRunnable on the
                        // screen's executor; when the executor is null or shut down, nothing is
                        // submitted and the screen keeps an empty list.
                        screen.pairedDevices.clear();
                        if (screen.executor != null && !screen.executor.isShutdown()) {
                            screen.executor.submit(new ListRefreshRunnable(17, screen));
                        }
                    }
                }
            }
            // Any other type, including 2: the intent's action and extras are ignored, and each
            // broadcast starts a new query on the car connection provider with a
            // CarConnectionState projection, token 42 and no selection or sort order.
            default -> {
                final String[] queryArray = new String[]{"CarConnectionState"};
                ((CarConnectionQuery) target).queryHandler.startQuery(42, null, CarConnectionQuery.PROVIDER_URI, queryArray, null, null, null);
            }
        }
    }
}
