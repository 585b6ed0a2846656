package garlera.app.itag;

import app.ble.TaskDispatcher;

import G.l_2;

import G0.u_2;

import a.a_2;

import android.content.Context;

import androidx.work.WorkerParameters;

/**
 * Hands its work to a TaskDispatcher and returns the resulting future.
 */
public class startWorkWorker extends u_2 {
	public final Context context;
	public final WorkerParameters workerParams;

	public startWorkWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
		this.workerParams = workerParams;
	}

	@Override
	public final l_2 a() {
		return a_2.n(new TaskDispatcher(this));
	}
}
