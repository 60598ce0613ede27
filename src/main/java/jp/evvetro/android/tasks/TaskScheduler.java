/*
 * Persists a time-ordered list of keyed batch jobs and arms one wakeup alarm for the earliest job.
 * Callers get the process-wide instance through getInstance. The constructor reads the saved list
 * from app storage. scheduleOnce and scheduleRepeating insert an entry, replacing any entry with
 * the same key, and re-arm the alarm when the new entry lands at the front. collectDueTasks,
 * called when the alarm fires, removes due entries and re-queues the repeating ones. Every change
 * to the list is written back to the same file. The public methods that touch the list hold the
 * static LOCK.
 */
package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.WakeLocks;

public final class TaskScheduler
{
  /**
   * Single shared instance, created lazily under LOCK.
   */
  private static TaskScheduler scheduler;
  private Context context;
  private static Object LOCK = new Object();
  private final TimeComparator comparator = new TimeComparator();
  private ExecutorService executor;
  /**
   * Kept sorted by ascending time, so index 0 is always the job the alarm is armed for.
   */
  private LinkedList<JobEntry> jobs;

  private TaskScheduler(Context paramContext)
  {
    this.context = paramContext;
    this.executor = Executors.newFixedThreadPool(3);
    readJobs();
    if (this.jobs.size() > 0) {
      resetAlarm(this.jobs.get(0).time);
    }
  }

  // Keeps the job list ordered by time; returns the index the entry was inserted at.
  private int insertSorted(JobEntry paramJobEntry)
  {
    // binarySearch returns -(insertionPoint) - 1 when no equal time exists, for example -2 for a
    // time between the first and second entries, which becomes index 1; on an equal time the new
    // entry goes in before the match found.
    int i = Collections.binarySearch(this.jobs, paramJobEntry, this.comparator);
    if (i < 0) {
      i = -1 - i;
    }
    if (this.jobs == null) {
      this.jobs = new LinkedList();
    }
    this.jobs.add(i, paramJobEntry);
    return i;
  }

  /**
   * Later calls keep the first instance but swap in the newest context, which is then used for
   * alarms, files and error reports.
   */
  public static TaskScheduler getInstance(Context paramContext)
  {
    synchronized (LOCK) {
      if (scheduler == null) {
        scheduler = new TaskScheduler(paramContext);
      }
      else
      {
        scheduler.context = paramContext;
      }
      return scheduler;
    }
  }

  /**
   * RTC_WAKEUP fires at wall-clock time and wakes the device, delivering a broadcast to
   * PPScheduleReceiver.
   */
  private void resetAlarm(long triggerAtMillis)
  {
    String str = "PPTaskScheduler#resetAlarmManagerIntent time:" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(triggerAtMillis));
    Logger.debug();
    AlarmManager localAlarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
    Intent localIntent = new Intent(this.context, PPScheduleReceiver.class);
    localIntent.setAction("jp.pp.android.schedulemanager.update.time");
    localIntent.setPackage(this.context.getPackageName());
    // The same action, target and request code yield the same PendingIntent, so each call
    // replaces the previous alarm instead of adding one.
    localAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, PendingIntent.getBroadcast(this.context, -334, localIntent, PendingIntent.FLAG_UPDATE_CURRENT));
  }

  /**
   * The due time is the current time plus delayMillis, and an interval of 0 marks a one-shot job.
   * Because JobEntry equality is by key only, the remove call drops any earlier entry with this
   * key before the new one is inserted. The alarm is re-armed only when the entry becomes the new
   * head. Example: with heads at times [100, 200], a new time of 50 goes to index 0 and re-arms
   * the alarm for 50.
   */
  private void scheduleTask(String paramString, BatchTask paramBatchTask, long delayMillis, long intervalMillis)
  {
    long dueTime = System.currentTimeMillis() + delayMillis;
    JobEntry localJobEntry = new JobEntry((byte) 0);
    localJobEntry.key = paramString;
    localJobEntry.task = paramBatchTask;
    localJobEntry.time = dueTime;
    localJobEntry.interval = intervalMillis;
    this.jobs.remove(localJobEntry);
    if (insertSorted(localJobEntry) == 0) {
      resetAlarm(localJobEntry.time);
    }
    saveJobs();
    // Only reached if the steps above did not throw.
    WakeLocks.releaseWakeLock(localJobEntry.key, null);
  }

  private void saveJobs()
  {
    // The same path is used by readJobs, so the two must stay in step.
    String str = this.context.getFilesDir().getPath() + "/ppsdk2/jobs.obj";
    try
    {
      // Creates the ppsdk2 directory on first save; without it the FileOutputStream would fail.
      new File(str).getParentFile().mkdirs();
      try (FileOutputStream localFileOutputStream = new FileOutputStream(str);
          ObjectOutputStream localObjectOutputStream = new ObjectOutputStream(localFileOutputStream))
      {
        localObjectOutputStream.writeObject(this.jobs);
      }
    }
    catch (IOException localIOException)
    {
      // Write failures are reported, not thrown, so the in-memory list and the file can differ
      // afterwards.
      EventTracker.reportError(this.context, ExceptionConverter.toException(localIOException));
    }
  }

  /**
   * Returns true only when a list was deserialised. On any failure the current list is kept, or an
   * empty list is created if none exists, so jobs is never null afterwards.
   */
  private boolean readJobs()
  {
    ObjectInputStream localObjectInputStream = null;
    FileInputStream localFileInputStream = null;
    String str = this.context.getFilesDir().getPath() + "/ppsdk2/jobs.obj";
    boolean bool;
    try
    {
      localFileInputStream = new FileInputStream(str);
      localObjectInputStream = new ObjectInputStream(localFileInputStream);
      this.jobs = ((LinkedList)localObjectInputStream.readObject());
      bool = true;
    }
    catch (ClassCastException localClassCastException)
    {
      EventTracker.reportError(this.context, ExceptionConverter.toException(localClassCastException));
      bool = false;
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      EventTracker.reportError(this.context, ExceptionConverter.toException(localClassNotFoundException));
      bool = false;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // Nothing saved yet: an empty list, not an error.
      bool = false;
    }
    catch (IOException localIOException)
    {
      EventTracker.reportError(this.context, ExceptionConverter.toException(localIOException));
      bool = false;
    }
    catch (Exception localException)
    {
      EventTracker.reportError(this.context, ExceptionConverter.toException(localException));
      bool = false;
    }
    finally
    {
      if (localObjectInputStream != null)
        try
        {
          localObjectInputStream.close();
        }
        catch (Exception localException4)
        {
          localException4.getMessage();
          Logger.error();
        }
      if (localFileInputStream != null)
        try
        {
          localFileInputStream.close();
        }
        catch (Exception localException3)
        {
          localException3.getMessage();
          Logger.error();
        }
    }
    if (this.jobs == null)
      this.jobs = new LinkedList();
    return bool;
  }

  /**
   * Delegates to FileUtils.restoreFile for the jobs file and reports any exception, returning
   * false in that case.
   */
  private boolean restoreBackup()
  {
    boolean bool = false;
    try
    {
      String str = this.context.getFilesDir().getPath();
      bool = FileUtils.restoreFile(this.context, str, "/ppsdk2/jobs.obj");
    }
    catch (Exception localException)
    {
      EventTracker.reportError(this.context, ExceptionConverter.toException(localException));
    }
    return bool;
  }

  // Takes all jobs due at the given date, re-queues the repeating ones and re-arms the alarm.
  public final List<BatchTask> collectDueTasks(Date paramDate)
  {
    // Entries at the front with time at or before paramDate are removed in time order, and their
    // tasks are returned in that order. Each removed entry gets a new time of now plus its
    // interval. Only entries with a non-zero interval are inserted back. newHead tracks the
    // re-queued entry that landed at index 0, falling back to the list head. Example: now 1000
    // with [900/interval 500, 1000/interval 0, 1200] returns two tasks; 1500 is inserted at index
    // 1, the one-shot is dropped, and the alarm goes to 1200.
    synchronized (LOCK) {
      List<BatchTask> localList = new ArrayList<>();
      ArrayList<JobEntry> localArrayList = new ArrayList<>();
      long nowMillis = paramDate.getTime();
      while (this.jobs.size() > 0) {
        JobEntry head = this.jobs.getFirst();
        if ((head == null) || (head.time > nowMillis))
          break;
        String str1 = "TASK INFO:" + head.key + "/" + head.time + "/" + head.task + "/" + head.interval;
        Logger.debug();
        this.jobs.remove(0);
        localArrayList.add(head);
      }
      for (int j = 0; j < localArrayList.size(); j++)
      {
        JobEntry dueEntry = localArrayList.get(j);
        localList.add(dueEntry.task);
        // Re-queued times are based on the given date, not on the old due time, so a late alarm
        // shifts the whole series later.
        dueEntry.time = (nowMillis + dueEntry.interval);
      }
      JobEntry newHead = null;
      for (JobEntry requeued : localArrayList)
      {
        if (0L != requeued.interval)
        {
          if (insertSorted(requeued) != 0)
            requeued = newHead;
          newHead = requeued;
        }
      }
      if ((newHead == null) && (this.jobs.size() > 0))
        newHead = this.jobs.getFirst();
      if (newHead != null)
        resetAlarm(newHead.time);
      saveJobs();
      return localList;
    }
  }

  public final boolean hasJob(String paramString)
  {
    // Matches by key only, because a probe entry without task or time is equal to any entry with
    // the same key.
    synchronized (LOCK) {
      JobEntry localJobEntry = new JobEntry((byte) 0);
      localJobEntry.key = paramString;
      return this.jobs.contains(localJobEntry);
    }
  }

  public final void cancelTask(String paramString)
  {
    if ((this.context == null) || (paramString == null))
      return;
    synchronized (LOCK) {
      JobEntry localJobEntry = new JobEntry((byte) 0);
      localJobEntry.key = paramString;
      // Removes by key and saves; the alarm is not re-armed here.
      this.jobs.remove(localJobEntry);
      saveJobs();
      return;
    }
  }

  public final void scheduleOnce(BatchTask paramBatchTask)
  {
    // Tasks must be Serializable because saveJobs writes them to the file along with their
    // entries.
    if ((this.context == null) || (paramBatchTask == null) || (!(paramBatchTask instanceof Serializable)))
      return;
    synchronized (LOCK) {
      // The "first_" prefix keeps this one-shot entry apart from a repeating entry of the same
      // task name. A delay of 0 makes it due at once, and an interval of 0 means collectDueTasks
      // drops it after one run.
      scheduleTask("first_" + paramBatchTask.getName(), paramBatchTask, 0L, 0L);
      return;
    }
  }

  public final void scheduleRepeating(BatchTask paramBatchTask, long delayMillis, long intervalMillis)
  {
    if ((this.context == null) || (paramBatchTask == null) || (!(paramBatchTask instanceof Serializable)))
      return;
    synchronized (LOCK) {
      scheduleTask(paramBatchTask.getName(), paramBatchTask, delayMillis, intervalMillis);
      return;
    }
  }

  /**
   * Returns false whenever the read failed, whatever restoreBackup reports, and does not read the
   * file again after restoring.
   */
  public final boolean loadJobs()
  {
    if (readJobs())
      return true;
    restoreBackup();
    return false;
  }

  public static final class TimeComparator
    implements Comparator
  {
    @Override
    public final int compare(Object paramObject1, Object paramObject2)
    {
      JobEntry localJobEntry1 = (JobEntry)paramObject1;
      JobEntry localJobEntry2 = (JobEntry)paramObject2;
      long l1 = localJobEntry1.time;
      long l2 = localJobEntry2.time;
      // Orders by time only, so entries with equal times compare as 0 whatever their keys.
      return l1 == l2 ? 0 : l1 > l2 ? 1 : -1;
    }
  }

  /**
   * One scheduled job. The key identifies it for equals and hashCode. time is the next due
   * wall-clock time in milliseconds. interval is the repeat period, where 0 means run once.
   */
  private static final class JobEntry
    implements Serializable
  {
    private static final long serialVersionUID = -5104158230199285306L;
    String key;
    long interval;
    BatchTask task;
    long time;

    private JobEntry() {}

    JobEntry(byte paramByte)
    {
      this();
    }

    @Override
    public final boolean equals(Object paramObject)
    {
      boolean bool = false;
      if ((paramObject != null) && (paramObject instanceof JobEntry))
      {
        JobEntry localJobEntry = (JobEntry)paramObject;
        // A null key on either side makes entries unequal, even an entry compared with itself.
        if ((this.key != null) && (localJobEntry.key != null))
          bool = this.key.equals(localJobEntry.key);
      }
      return bool;
    }

    @Override
    public final int hashCode()
    {
      return this.key.hashCode();
    }

    @Override
    public final String toString()
    {
      return "taskKey:" + this.key + " scheduleTask:" + this.task;
    }
  }
}
