package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.WakeLocks;

/**
 * Runs batch tasks on a fixed pool of three threads.
 */
public final class TaskRunner {
	private final ExecutorService executor;

	TaskRunner() {
		this.executor = Executors.newFixedThreadPool(3);
	}

	public final void runTasks(Context context, List<BatchTask> taskList) {
		if (this.executor != null) {
			for (final BatchTask task : taskList) {
				this.executor.execute(new Runnable() {
					@Override
					public final void run() {
						try {
							// execute performs the task's work. Errors are reported, and the
							// wake lock named after the task is released in every case.
							task.execute(context);
						} catch (Exception ex) {
							EventTracker.reportError(context, ExceptionConverter.toException(ex));
						} finally {
							WakeLocks.releaseWakeLock(task.getName(), null);
						}
					}
				});
			}
		}
	}
}
