package jp.evvetro.android.tasks;

import android.content.Context;

/**
 * A job of the batch queue (TaskScheduler). Subclasses are Serializable, since the queue is saved
 * with them, and keep a no-argument constructor so that they can be read back.
 */
public abstract class BatchTask {

    /** Time between two runs, in ms. */
    public abstract long getIntervalMillis();

    /** Delay of the first run after scheduling, in ms. */
    public abstract long getFirstRunDelayMillis();

    /** Key of the job in the queue. */
    public abstract String getName();

    /** Does the task's work. */
    public abstract int execute(Context context);
}
