/*
 * Runs a daily batch: both the first-run delay and the repeat interval are 86400000 ms, one day.
 * Each run records its time and removes stored pages older than seven days. It sends user info and
 * location when due, then broadcasts a completion action to PPScheduleReceiver and returns 0.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Date;

import jp.evvetro.android.obfuscated.database.RecordStore;
import jp.evvetro.android.obfuscated.settings.LogData;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;

public class DateBatchTask extends BatchTask implements Serializable {
    private static final long serialVersionUID = 4477968016135648985L;

    @Override
    public final long getIntervalMillis()
    {
        return 86400000L;
    }

    @Override
    public final long getFirstRunDelayMillis()
    {
        return 86400000L;
    }

    @Override
    public final String getName() {
        return "prepare.user.authentication.task";
    }

    @Override
    public final int execute(Context paramContext)
    {

        // 現在時間の保存
        final long now = new Date().getTime();
        BatchScheduler.saveBatchTime(paramContext, "batch.date", now);

        // 一週間前のデータを消去する
        final Date oldest = new Date(System.currentTimeMillis() - 604800000L);
        // The cutoff is now minus 604800000 ms, seven days, formatted down to milliseconds.
        RecordStore.deleteStalePages(paramContext, DateHelper.formatDate(oldest, "yyyy/MM/dd HH:mm:ss.SSS"), 10);

        // 一定間隔毎にユーザ統計ログを送信する
        final long nowMillis = DateHelper.toMillis(new Date());
        final long userStatisticsLogStartedMillis = LogData.getUserStatisticsLogStarted(paramContext);

        // A negative gap means the stored start is later than now, and that case also resets the
        // start and sends.
        if ((nowMillis - userStatisticsLogStartedMillis >= 86400000L) || (nowMillis - userStatisticsLogStartedMillis < 0L))
        {
            LogData.setUserStatisticsLogStarted(paramContext, DateHelper.toMillis(new Date()));
            EventTracker.sendUserInfo(paramContext);
            EventTracker.sendLocation(paramContext);
        }

        final Intent intent = new Intent(paramContext, PPScheduleReceiver.class);
        intent.setAction("jp.evvetro.android.DATE_BATCH_TASK_COMPLETE_ACTION");
        paramContext.sendBroadcast(intent);

        return 0;
    }
}
