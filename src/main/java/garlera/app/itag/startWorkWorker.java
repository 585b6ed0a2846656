/*
 * ListenableWorker whose startWork hands a completer to a TaskDispatcher through
 * CallbackToFutureAdapter, and its result arrives when the dispatcher completes it. doWorkWorker
 * queues it for both location lookups and the delayed service stop, each with its own tag.
 */
package garlera.app.itag;

import app.ble.TaskDispatcher;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class startWorkWorker extends ListenableWorker {
	public final Context context;
	public final WorkerParameters workerParams;

	public startWorkWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
		this.workerParams = workerParams;
	}

	@Override
	public final ListenableFuture<Result> startWork() {
		return (ListenableFuture) CallbackToFutureAdapter.getFuture(new TaskDispatcher(this));
	}
}
