package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.Date;

import jp.evvetro.android.obfuscated.settings.PrefsHelper;

/**
 * Keeps the three batch jobs in the TaskScheduler queue and runs the due ones through TaskRunner.
 */
public final class BatchScheduler {
    private static final String PREF_NAME = "pp_batch_data";
    private static BatchScheduler instance;
    private final TaskRunner runner = new TaskRunner();
    private Context context;

    private BatchScheduler() {
    }

    private static BatchTask[] batchTasks() {
        return new BatchTask[] { new DateBatchTask(), new ThreeHourBatchTask(), new PrepareFeedbackTask() };
    }

    private static String batchTimeKey(BatchTask task) {
        if (task instanceof DateBatchTask) {
            return "batch.date";
        }
        // Any type other than the first two maps to the feedback key.
        return task instanceof ThreeHourBatchTask ? "batch.three.hour" : "batch.feedback";
    }

    /**
     * Queues each batch job that is not queued yet; one already queued keeps its time, so a start
     * does not push it further away. A null context does nothing and gives null.
     */
    public static synchronized BatchScheduler getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new BatchScheduler();
        }
        // Reset on every call with the application context, so the singleton holds no
        // shorter-lived context.
        instance.context = context.getApplicationContext();
        TaskScheduler scheduler = TaskScheduler.getInstance(instance.context);
        for (BatchTask task : batchTasks()) {
            // Skipping queued jobs keeps repeated getInstance calls from restarting their timers.
            if (!scheduler.hasJob(task.getName())) {
                scheduler.scheduleRepeating(task, task.getFirstRunDelayMillis(), task.getIntervalMillis());
            }
        }
        return instance;
    }

    /** Runs the jobs that are due now. */
    public void sendPendingSessions() {
        runner.runTasks(context, TaskScheduler.getInstance(context).collectDueTasks(new Date()));
    }

    public static void saveBatchTime(Context context, String key, long millis) {
        PrefsHelper.putLong(context, PREF_NAME, key, millis);
    }

    /**
     * After the clock or the package changed: a job whose last run lies in the future is queued
     * again from now, and one whose last run is more than an interval ago runs at once.
     */
    public static void checkBatchDue(Context context, Date now) {
        BatchScheduler batchScheduler = getInstance(context);
        if (batchScheduler == null) {
            return;
        }
        TaskScheduler scheduler = TaskScheduler.getInstance(batchScheduler.context);
        for (BatchTask task : batchTasks()) {
            long saved = PrefsHelper.getLong(context, PREF_NAME, batchTimeKey(task));
            // 0 means no run time has been saved, and the queued job is left as it is.
            if (saved == 0L) {
                continue;
            }
            // A last run in the future means the clock went back. Requeueing from now keeps the
            // job from waiting out that gap.
            if (saved > now.getTime()) {
                scheduler.scheduleRepeating(task, task.getFirstRunDelayMillis(), task.getIntervalMillis());
            } else if (now.getTime() - saved > task.getIntervalMillis()) {
                scheduler.scheduleOnce(task);
            }
        }
    }

    /** Uploads the stored logs now, as the SDK stops. */
    public static void runPrepareTasks(Context context) {
        BatchScheduler batchScheduler = getInstance(context);
        if (batchScheduler == null) {
            return;
        }
        // Queued before sendPendingSessions, so the due tasks it collects include this upload.
        TaskScheduler.getInstance(batchScheduler.context).scheduleOnce(new PrepareFeedbackTask());
        batchScheduler.sendPendingSessions();
    }
}
