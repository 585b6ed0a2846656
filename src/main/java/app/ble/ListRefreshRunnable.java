package app.ble;

import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView$SearchAutoComplete;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import garlera.app.itag.Auto.AutoDeviceManager;
import garlera.app.itag.MainActivity;
import garlera.app.itag.MotionSensors.StepCountListActivity;

import app.itag.tracking.SignificantMotionListener;
import app.itag.tracking.StepCounter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;

import n.p0_2;

import t0.W;

/**
 * Shared runnable whose work is selected by {@code taskId}; {@code target} holds the object it acts on.
 */
public final class ListRefreshRunnable implements Runnable {
    /**
     * Selects which branch of run() executes; each value expects a different type in target.
     */
    public final int taskId;
    /**
     * Its runtime type must match taskId, or the cast in run() throws ClassCastException.
     */
    public final Object target;

    public ListRefreshRunnable(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    /**
     * Reads every row flagged invalidated = 1 from room_table_modification_log into a set of ids.
     * The cursor is closed on both the normal and the throwing path. If the set is empty,
     * statement h is never touched.
     */
    public G1.h_2 collectInvalidatedIds() {
        u0.m_2 tracker = (u0.m_2) this.target;
        G1.h_2 invalidatedIds = new G1.h_2();
        Cursor cursor = tracker.a.m(new androidx.emoji2.text.n_2("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"), null);
        while (true) {
            try {
                if (!cursor.moveToNext()) {
                    break;
                }
                invalidatedIds.add(cursor.getInt(0));
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    C.a_2.o(cursor, th);
                }
            }
        }
        C.a_2.o(cursor, null);
        C.a_2.i(invalidatedIds);
        if (!invalidatedIds.b.isEmpty()) {
            // h must be set before any id comes back as invalidated, or this throws.
            if (((u0.m_2) this.target).h == null) {
                throw new IllegalStateException("Required value was null.");
            }
            z0.j statement = ((u0.m_2) this.target).h;
            if (statement == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            statement.a();
        }
        return invalidatedIds;
    }

    /**
     * Cases 0 to 9 and 17 drive the app's own screens, 10 to 16 and 18 to 24 act on library
     * objects, and any other taskId clicks the text field's icon.
     */
    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                // Cases 0, 2 and 4 leave group 0 open and group 1 closed after the data refresh.
                DeviceTask deviceTask = (DeviceTask) this.target;
                deviceTask.adapter.notifyDataSetChanged();
                deviceTask.adapter.listView.expandGroup(0);
                deviceTask.adapter.listView.collapseGroup(1);
                return;
            case 1:
                DeviceRemoveTask removeTask = (DeviceRemoveTask) this.target;
                removeTask.adapter.notifyDataSetChanged();
                removeTask.adapter.listView.expandGroup(0);
                // Group 1 is opened only when count is non-zero, so an empty group never shows
                // expanded.
                if (removeTask.count == 0) {
                    removeTask.adapter.listView.collapseGroup(1);
                    return;
                } else {
                    removeTask.adapter.listView.expandGroup(1);
                    return;
                }
            case 2:
                DeviceSaveTask saveTask = (DeviceSaveTask) this.target;
                saveTask.adapter.notifyDataSetChanged();
                saveTask.adapter.listView.expandGroup(0);
                saveTask.adapter.listView.collapseGroup(1);
                return;
            case 3:
                // The scanning flag is cleared first, so a new scan may start even if the code
                // below throws.
                BleUtils.scanning.set(false);
                ScanThread scanThread = (ScanThread) this.target;
                MainActivity activity = scanThread.activity;
                // 12 is BluetoothAdapter.STATE_ON; stopScan is skipped when the adapter is off or
                // permission is gone.
                if (activity.bluetoothAdapter.getState() == 12 && BleUtils.hasBluetoothPermissions(activity.context)) {
                    scanThread.scanner.stopScan(activity.scanCallback);
                }
                ProgressBar progress = activity.progressBar;
                progress.post(new ProgressBarUpdater(progress, 2));
                if (!activity.scannedDevices.isEmpty()) {
                    LocationStore store = LocationStore.open(activity.context);
                    ArrayList newDevices = new ArrayList();
                    Iterator it = activity.scannedDevices.iterator();
                    while (it.hasNext()) {
                        BluetoothDevice bluetoothDevice = (BluetoothDevice) it.next();
                        // Devices already in the store are left out of the "new" list.
                        if (!store.containsDevice(bluetoothDevice.getAddress()) && BleUtils.hasBluetoothPermissions(activity.context)) {
                            String address = bluetoothDevice.getAddress();
                            String name = bluetoothDevice.getName();
                            // Entries with a null or blank name or address are dropped, so a scan
                            // of only unnamed devices yields an empty list.
                            if (address != null && name != null) {
                                String trimAddressResult = address.trim();
                                String trimNameResult = name.trim();
                                if (!trimAddressResult.isEmpty() && !trimNameResult.isEmpty()) {
                                    newDevices.add(new DeviceConnection(trimNameResult, trimAddressResult));
                                }
                            }
                        }
                    }
                    // The list for group 1 replaces the previous one on every scan.
                    activity.groupDevices.put((String) activity.groupTitles.get(1), newDevices);
                    if (store != null) {
                        store.close();
                    }
                    // Two different messages are shown: one when devices were seen but none were
                    // new, one when nothing was seen.
                    if (newDevices.isEmpty()) {
                        u1.k_2.f(activity.rootView, 2131820619, -1).i();
                    }
                } else {
                    u1.k_2.f(activity.rootView, 2131820755, -1).i();
                }
                activity.deviceListAdapter.notifyDataSetChanged();
                activity.deviceListView.expandGroup(1);
                activity.deviceListView.collapseGroup(0);
                return;
            case 4:
                ((MainActivity) ((ListRefreshRunnable) this.target).target).deviceListAdapter.notifyDataSetChanged();
                ((MainActivity) ((ListRefreshRunnable) this.target).target).deviceListView.expandGroup(0);
                ((MainActivity) ((ListRefreshRunnable) this.target).target).deviceListView.collapseGroup(1);
                return;
            case 5:
                // Runs off the UI thread. Loading errors are swallowed, and group 0 keeps its old
                // list when one occurs.
                MainActivity mainActivity = (MainActivity) this.target;
                try {
                    LocationStore savedStore = LocationStore.open(mainActivity.context);
                    try {
                        ArrayList savedDevices = savedStore.getSavedDevices();
                        mainActivity.groupDevices.put((String) mainActivity.groupTitles.get(0), savedDevices);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            if (savedStore != null) {
                                try {
                                    savedStore.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                        }
                    }
                    savedStore.close();
                } catch (Exception ignored) {
                } finally {
                    // Posted from finally, so the list is redrawn on the UI thread even when
                    // loading failed.
                    mainActivity.runOnUiThread(new ListRefreshRunnable(4, this));
                }
                return;
            case 6:
                SignificantMotionListener listener = (SignificantMotionListener) this.target;
                // 300000 ms is 5 minutes. The alarm fires at most once per window, because
                // timestamp is reset only after it fires.
                if (System.currentTimeMillis() - listener.timestamp > 300000L) {
                    Context serviceContext = SignificantMotionListener.service;
                    NotificationHelper notificationHelper = new NotificationHelper(serviceContext, 0);
                    NotificationManager notificationManager = (NotificationManager) serviceContext.getSystemService("notification");
                    // A notification is posted only with permission and when none is already
                    // active, so repeated alarms do not stack.
                    if (BleUtils.hasNotificationPermission(SignificantMotionListener.service) && !BleUtils.hasActiveNotification(notificationManager)) {
                        Context context2 = SignificantMotionListener.service;
                        notificationManager.notify(56598, notificationHelper.buildAlarmNotification(android.support.v4.media.session.b_2.p(context2, 2131820795), android.support.v4.media.session.b_2.p(context2, 2131820578)));
                    }
                    RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance(SignificantMotionListener.service);
                    // A ringtone that is already playing is not restarted.
                    if (!ringtonePlayer.isRingtonePlaying()) {
                        ringtonePlayer.playRingtone();
                    }
                    listener.timestamp = System.currentTimeMillis();
                }
                // The listener restarts only while a static instance still exists, which lets this
                // loop end.
                if (SignificantMotionListener.instance != null) {
                    listener.start();
                    return;
                }
                return;
            case 7:
                ((StepCountListActivity) ((ListRefreshRunnable) this.target).target).listAdapter.notifyDataSetChanged();
                return;
            case 8:
                // Runs off the UI thread. A null result from the store empties the list instead of
                // leaving stale entries.
                StepCountListActivity stepActivity = (StepCountListActivity) this.target;
                ProgressBar progressBar = (ProgressBar) stepActivity.findViewById(2131296723);
                Handler handler = stepActivity.handler;
                try {
                    LocationStore stepStore = LocationStore.open(stepActivity.context);
                    try {
                        progressBar.post(new ProgressBarUpdater(progressBar, 3));
                        ArrayList entries = stepStore.getStepEntries();
                        ArrayList list = stepActivity.stepEntries;
                        if (entries != null) {
                            list.clear();
                            list.addAll(entries);
                        } else {
                            list.clear();
                        }
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            if (stepStore != null) {
                                try {
                                    stepStore.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                        }
                    }
                    stepStore.close();
                } catch (Exception ignored) {
                } finally {
                    // Runs from finally, so the loading state ends and the list refreshes even
                    // when reading failed.
                    StepCountListActivity.onLoadFinished(stepActivity, progressBar);
                    handler.post(new ListRefreshRunnable(7, this));
                }
                return;
            case 9:
                ((StepCounter) this.target).save(StepCounter.context);
                return;
            case 10:
                Y0.e settleTask = (Y0.e) this.target;
                // c is cleared before the checks, so a new post can be made from a() or C().
                settleTask.c = false;
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) settleTask.e;
                i0.e dragHelper = bottomSheetBehavior.M;
                // While f() reports true, a(b) is called again. C(b) is used only once it reports
                // false and L is 2.
                if (dragHelper != null && dragHelper.f()) {
                    settleTask.a(settleTask.b);
                    return;
                } else {
                    if (bottomSheetBehavior.L == 2) {
                        bottomSheetBehavior.C(settleTask.b);
                        return;
                    }
                    return;
                }
            case 11:
                androidx.fragment.app.e transitionTask = (androidx.fragment.app.e) this.target;
                transitionTask.b.endViewTransition(transitionTask.c);
                transitionTask.d.e();
                return;
            case 12:
                androidx.fragment.app.m_2 dialogFragment = (androidx.fragment.app.m_2) this.target;
                dialogFragment.V.onDismiss(dialogFragment.d0);
                return;
            case 13:
                ((androidx.fragment.app.G_2) this.target).z(true);
                return;
            case 14:
                Object pendingValue;
                // The pending value is taken and replaced by k in a single locked step. A value
                // set after this point is kept for a later run and is not lost.
                synchronized (((androidx.lifecycle.z_2) this.target).a) {
                    pendingValue = ((androidx.lifecycle.z_2) this.target).f;
                    ((androidx.lifecycle.z_2) this.target).f = androidx.lifecycle.z_2.k;
                }
                ((androidx.lifecycle.z_2) this.target).i(pendingValue);
                return;
            case 15:
                g0.g_2 scrollHelper = (g0.g_2) this.target;
                // p acts as the running flag. Clearing it stops the self-reposting below.
                if (scrollHelper.p) {
                    g0.a_2 scroller = scrollHelper.b;
                    // On the first frame, the start and last-frame times are set to now and g is
                    // set to -1, so the stop check cannot trigger yet.
                    if (scrollHelper.n) {
                        scrollHelper.n = false;
                        long startTime = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = startTime;
                        scroller.g = -1L;
                        scroller.f = startTime;
                        scroller.h = 0.5f;
                    }
                    // Stops once g is set and more than i ms have passed since g, or as soon as
                    // e() returns false.
                    if ((scroller.g > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i) || !scrollHelper.e()) {
                        scrollHelper.p = false;
                        return;
                    }
                    // A single ACTION_CANCEL (action 3) is sent to the view, at most once per run
                    // because o is cleared.
                    if (scrollHelper.o) {
                        scrollHelper.o = false;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        scrollHelper.d.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    // f stays 0 only if the first-frame setup never ran. That state is treated as
                    // misuse.
                    if (scroller.f != 0) {
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        float rampValue = scroller.a(currentAnimationTimeMillis);
                        long elapsed = currentAnimationTimeMillis - scroller.f;
                        scroller.f = currentAnimationTimeMillis;
                        // The multiplier 4r − 4r² peaks at r = 0.5. For example, r = 0.25 and 16
                        // ms elapsed scroll (int)(16 × 0.75 × d) = 12·d pixels.
                        scrollHelper.r.scrollListBy((int) (elapsed * ((rampValue * 4.0f) + ((-4.0f) * rampValue * rampValue)) * scroller.d));
                        WeakHashMap viewCompatMap = b0.D_2.a;
                        // Reposts itself on the next animation frame until one of the stop
                        // conditions is met.
                        scrollHelper.d.postOnAnimation(this);
                        return;
                    }
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                }
                return;
            case 16:
                ((i0.e) this.target).n(0);
                return;
            case 17:
                AutoDeviceManager autoManager = (AutoDeviceManager) this.target;
                try {
                    LocationStore autoStore = LocationStore.open(autoManager.context);
                    try {
                        autoManager.savedDevices = autoStore.getSavedDevices();
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            if (autoStore != null) {
                                try {
                                    autoStore.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                        }
                    }
                    autoStore.close();
                } catch (Exception ignored) {
                } finally {
                    autoManager.onDevicesLoaded();
                }
                return;
            case 18:
                p0_2 tintView = (p0_2) this.target;
                tintView.m = null;
                tintView.drawableStateChanged();
                return;
            case 19:
                SearchView$SearchAutoComplete searchText = (SearchView$SearchAutoComplete) this.target;
                // The keyboard is requested only once per set flag. Clearing g keeps repeat posts
                // from reopening it.
                if (searchText.g) {
                    ((InputMethodManager) searchText.getContext().getSystemService("input_method")).showSoftInput(searchText, 0);
                    searchText.g = false;
                    return;
                }
                return;
            case 20:
                // Does nothing if either the menu view or its u is null.
                ActionMenuView actionMenuView = ((Toolbar) this.target).b;
                if (actionMenuView != null) {
                    n.j menuPresenter = actionMenuView.u;
                    if (menuPresenter != null) {
                        menuPresenter.l();
                        return;
                    }
                    return;
                }
                return;
            case 21:
                t0.k_2 fastScroller = (t0.k_2) this.target;
                int animationState = fastScroller.A;
                ValueAnimator valueAnimator = fastScroller.z;
                // State 1 cancels the running animator and then fades out. State 2 fades out
                // directly. Any other state returns without change.
                if (animationState == 1) {
                    valueAnimator.cancel();
                } else if (animationState != 2) {
                    return;
                }
                fastScroller.A = 3;
                // The fade starts at the current animated value, so a cancelled fade-in does not
                // jump. For example, 0.6 fades to 0 over 500 ms.
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
            case 22:
                RecyclerView recyclerView = (RecyclerView) this.target;
                t0.D_2 itemAnimator = recyclerView.I;
                if (itemAnimator != null) {
                    t0.i defaultAnimator = (t0.i) itemAnimator;
                    ArrayList removals = defaultAnimator.h;
                    boolean noRemovals = removals.isEmpty();
                    ArrayList moves = defaultAnimator.j;
                    boolean noMoves = moves.isEmpty();
                    ArrayList changes = defaultAnimator.k;
                    boolean noChanges = changes.isEmpty();
                    ArrayList additions = defaultAnimator.i;
                    boolean noAdditions = additions.isEmpty();
                    // Pending lists are drained in this order: removals start now, while moves and
                    // changes wait d ms if any removal ran.
                    if (!noRemovals || !noMoves || !noAdditions || !noChanges) {
                        Iterator removalIterator = removals.iterator();
                        while (removalIterator.hasNext()) {
                            W holder = (W) removalIterator.next();
                            View view = holder.a;
                            ViewPropertyAnimator animate = view.animate();
                            defaultAnimator.q.add(holder);
                            animate.setDuration(defaultAnimator.d).alpha(0.0f).setListener(new t0.d_2(defaultAnimator, holder, animate, view)).start();
                        }
                        // Every queued removal has already started, so the list is emptied to
                        // avoid starting them twice.
                        removals.clear();
                        if (!noMoves) {
                            ArrayList moveBatch = new ArrayList();
                            // A copy goes into the batch, so clearing moves does not empty the
                            // batch the runner uses.
                            moveBatch.addAll(moves);
                            defaultAnimator.m.add(moveBatch);
                            moves.clear();
                            t0.c_2 moveRunner = new t0.c_2(defaultAnimator, moveBatch, 0);
                            if (!noRemovals) {
                                // The delay is posted on the first item's view, so the batch is
                                // never empty in this branch.
                                t0.h_2 moveInfo = (t0.h_2) moveBatch.get(0);
                                View moveView = moveInfo.a.a;
                                WeakHashMap viewCompatMap2 = b0.D_2.a;
                                moveView.postOnAnimationDelayed(moveRunner, defaultAnimator.d);
                            } else {
                                moveRunner.run();
                            }
                        }
                        if (!noChanges) {
                            ArrayList changeBatch = new ArrayList();
                            changeBatch.addAll(changes);
                            defaultAnimator.n.add(changeBatch);
                            changes.clear();
                            t0.c_2 changeRunner = new t0.c_2(defaultAnimator, changeBatch, 1);
                            if (!noRemovals) {
                                t0.g_2 changeInfo = (t0.g_2) changeBatch.get(0);
                                View changeView = changeInfo.a.a;
                                WeakHashMap viewCompatMap3 = b0.D_2.a;
                                changeView.postOnAnimationDelayed(changeRunner, defaultAnimator.d);
                            } else {
                                changeRunner.run();
                            }
                        }
                        if (!noAdditions) {
                            ArrayList additionBatch = new ArrayList();
                            additionBatch.addAll(additions);
                            defaultAnimator.l.add(additionBatch);
                            additions.clear();
                            t0.c_2 additionRunner = new t0.c_2(defaultAnimator, additionBatch, 2);
                            // With no other pending work, additions start at once.
                            if (noRemovals && noMoves && noChanges) {
                                additionRunner.run();
                            } else {
                                long removeDelay;
                                if (noRemovals) {
                                    removeDelay = 0;
                                } else {
                                    removeDelay = defaultAnimator.d;
                                }
                                W firstAddition = (W) additionBatch.get(0);
                                long moveDelay;
                                if (noMoves) {
                                    moveDelay = 0;
                                } else {
                                    moveDelay = defaultAnimator.e;
                                }
                                // Additions wait for removals and then for the longer of moves or
                                // changes. With d = 120 and e = f = 250, that is 120 + 250 = 370
                                // ms.
                                long max = removeDelay + Math.max(moveDelay, noChanges ? 0L : defaultAnimator.f);
                                View additionView = firstAddition.a;
                                WeakHashMap viewCompatMap4 = b0.D_2.a;
                                additionView.postOnAnimationDelayed(additionRunner, max);
                            }
                        }
                    }
                }
                // j0 is cleared even when no animator is set.
                recyclerView.j0 = false;
                return;
            case 23:
                ((StaggeredGridLayoutManager) this.target).B0();
                return;
            case 24:
                // The read lock is held while checking and reading. Every early return below still
                // releases it in finally.
                Lock lock = ((u0.m_2) this.target).a.h.readLock();
                Q1.h_2.d(lock, "readWriteLock.readLock()");
                lock.lock();
                Set invalidatedIds;
                try {
                    if (((u0.m_2) this.target).a()) {
                        // compareAndSet lets only one run consume the pending flag. Concurrent
                        // runs return without querying.
                        if (((u0.m_2) this.target).f.compareAndSet(true, false)) {
                            if (((u0.m_2) this.target).a.h().i().l()) {
                                return;
                            }
                            z0.c_2 database = ((u0.m_2) this.target).a.h().i();
                            database.b();
                            // collectInvalidatedIds runs between b() and e(). e() always runs,
                            // even when collection throws.
                            try {
                                invalidatedIds = collectInvalidatedIds();
                                database.q();
                            } finally {
                                database.e();
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } catch (IllegalStateException e) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e);
                    invalidatedIds = F1.p_2.b;
                } catch (SQLiteException e) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e);
                    invalidatedIds = F1.p_2.b;
                } finally {
                    lock.unlock();
                    ((u0.m_2) this.target).getClass();
                }
                // Observers are notified after the read lock is released, while holding the lock
                // on j_2, so the set cannot change during iteration.
                if (!invalidatedIds.isEmpty()) {
                    u0.m_2 tracker = (u0.m_2) this.target;
                    synchronized (tracker.j_2) {
                        Iterator iterator = tracker.j_2.iterator();
                        while (true) {
                            p.b_2 observerIterator = (p.b_2) iterator;
                            if (!observerIterator.hasNext()) {
                                break;
                            } else {
                                ((u0.l_2) ((Map.Entry) observerIterator.next()).getValue()).a(invalidatedIds);
                            }
                        }
                    }
                }
                return;
            default:
                // jumpDrawablesToCurrentState right after the click makes the icon skip its
                // pressed-state transition.
                View iconView = ((TextInputLayout) this.target).d.h;
                iconView.performClick();
                iconView.jumpDrawablesToCurrentState();
                return;
        }
    }
}
