package jp.evvetro.android.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * The logging round that the PP_LOGGER_ACTION alarm (PPLoggerReceiverControl) runs: while logging
 * is on, it sets the next alarm and logs each data source that is on into tn_logging.
 */
public class PPLoggerReceiver extends BroadcastReceiver {

    /** Time between two rounds; the tree names none. */
    private static final long ROUND_INTERVAL_MS = 15 * 60 * 1000L;
    /** Location type of a round's record; the tree names none for it, 0 is the record's unset value. */
    private static final int ROUND_LOCATION_TYPE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PPLogger logger = PPLogger.getLogger(context);
            // When logging is off no next alarm is set, so rounds stop here until start() sets one
            // again.
            if (!logger.getStartFlag()) {
                return;
            }
            // Set before the logging work, so a failure later in this round still leaves the next
            // round scheduled. Example: 15 × 60 × 1000 = 900 000 ms from now.
            PPLoggerReceiverControl.sendIntent(context, System.currentTimeMillis() + ROUND_INTERVAL_MS);
            if (logger.getDataSource(PPLogger.DATA_SOURCE_LOCATION)) {
                logger.sendCooperationLocation(null, ROUND_LOCATION_TYPE);
            }
        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
        }
    }
}
