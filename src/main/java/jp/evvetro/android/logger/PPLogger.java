package jp.evvetro.android.logger;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.evvetro.android.logger.config.PPLoggerAppConfig;
import jp.evvetro.android.logger.config.PPLoggerPPUUID;
import jp.evvetro.android.logger.cooperation.PPLoggerCooperationListener;
import jp.evvetro.android.logger.cooperation.PPLoggerCooperationLocationEntity;
import jp.evvetro.android.logger.cooperation.PPLoggerCooperationLocationOperator;
import jp.evvetro.android.logger.db.PPLoggerLoggingDBUtil;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.PPLoggerDateUtil;
import jp.evvetro.android.logger.util.preferences.PPLoggerCommonDataPreferences;
import jp.evvetro.android.logger.util.preferences.PPLoggerTCCMPreferences;
import jp.evvetro.android.logger.validation.PPLoggerValidationOperator;
import jp.evvetro.android.logger.validation.factory.PPLoggerDataSourceValidatorFactory;

/**
 * The user log, one per process. Its settings live in the logger cfg (PPLoggerCfgManager); while
 * logging is on, the PP_LOGGER_ACTION alarm runs a logging round (PPLoggerReceiver). Log rows are
 * URL queries in tn_logging. No method throws.
 */
public final class PPLogger implements PPLoggerCooperationListener {

    private static final String LOGGER_ENABLE = "logger_enable";
    /** The one data source that the logging round collects. */
    static final String DATA_SOURCE_LOCATION = "location";
    /** Row type of a location record; no row type is a prefix of another. */
    private static final String LOG_TYPE_LOCATION = "location";
    /** Rows kept per type: the oldest goes when a new row comes. */
    private static final int MAX_ROWS_PER_TYPE = 500;

    /**
     * Replaced when getLogger is given a different application context. A caller still holding the
     * old instance keeps using the old context.
     */
    private static PPLogger sLogger;

    private final Context mContext;

    private PPLogger(Context context) {
        mContext = context;
    }

    /** One logger per application context, so one per process. */
    public static synchronized PPLogger getLogger(Context context) {
        Context appContext = context.getApplicationContext();
        if (sLogger == null || sLogger.mContext != appContext) {
            sLogger = new PPLogger(appContext);
        }
        return sLogger;
    }

    /** Turns logging on and sets the alarm of the first round (at once). */
    public void start() {
        setStartFlag(true);
    }

    /** Turns logging off and cancels the alarm. */
    public void stop() {
        setStartFlag(false);
    }

    private void setStartFlag(boolean start) {
        try {
            // The flag is written before the alarms change. On start, a round that fires at once
            // finds logging on. On stop, a round that fires before the cancel finds it off,
            // returns and sets no next alarm.
            PPLoggerCfgManager.getManager(mContext).setSysValue(LOGGER_ENABLE, start);
            if (start) {
                PPLoggerReceiverControl.startAllTask(mContext);
            } else {
                PPLoggerReceiverControl.stopAllTask(mContext);
            }
        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(mContext, PPLoggerExceptionFactory.generateException(e));
        }
    }

    public boolean getStartFlag() {
        // False when never set, so logging stays off until start().
        return PPLoggerCfgManager.getManager(mContext).getSysValue(LOGGER_ENABLE);
    }

    /** Whether the logger offers the data source: only "location". */
    public static boolean getDataSourceCfg(Context context, String name) {
        // Static, and reads neither the context nor the cfg. It tells only what can be collected,
        // not whether collection is on.
        return DATA_SOURCE_LOCATION.equals(name);
    }

    /** Whether the data source is on; false for a name that fails validation. */
    public boolean getDataSource(String name) {
        // Validation runs first, so an invalid name never reaches the cfg.
        return isValidDataSource(name) && PPLoggerCfgManager.getManager(mContext).getDataSource(name);
    }

    /** Switches the data source; a name that fails validation is error-logged and ignored. */
    public void setDataSource(String name, boolean enable) {
        if (isValidDataSource(name)) {
            PPLoggerCfgManager.getManager(mContext).setDataSource(name, enable);
        }
    }

    private boolean isValidDataSource(String name) {
        return new PPLoggerValidationOperator().execute(mContext, new PPLoggerDataSourceValidatorFactory(), name);
    }

    public void setAreaUpdate(boolean areaUpdate) {
        PPLoggerCfgManager.getManager(mContext).setFlag("area_update", areaUpdate);
    }

    public void setFlagForAddDetailLocParamToAreaLog(boolean isActive) {
        PPLoggerCfgManager.getManager(mContext).setFlag("add_detail_loc_param_to_area_log", isActive);
    }

    /** Added to every location row; a null value clears the key. */
    public void setUserData(String key, String value) {
        PPLoggerCfgManager.getManager(mContext).setUserData(key, value);
    }

    /** While true, error logs are dropped (PPLoggerErrorLogTask). */
    public void setStopFlagOfErrorLog(boolean stop) {
        try {
            new PPLoggerTCCMPreferences(mContext).commitPutStopErrorLog(stop);
        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(mContext, PPLoggerExceptionFactory.generateException(e));
        }
    }

    /**
     * While logging is on, logs a record of the location (the last known one when null) as a
     * location row, through PPLoggerCooperationLocationOperator and onCreateLocationData.
     */
    public void sendCooperationLocation(Location location, int locationType) {
        try {
            // Checked here as well as in the round, so a direct call made while logging is off
            // logs nothing.
            if (getStartFlag()) {
                new PPLoggerCooperationLocationOperator(mContext, this).startProcess(location, locationType);
            }
        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(mContext, PPLoggerExceptionFactory.generateException(e));
        }
    }

    @Override
    public void onCreateLocationData(PPLoggerCooperationLocationEntity entity) {
        try {
            Uri.Builder row = newLogRow(mContext, LOG_TYPE_LOCATION);
            HashMap<String, String> userData = PPLoggerCfgManager.getManager(mContext).getUserData();
            // A null map, from an unreadable cfg, leaves out the user data but still logs the
            // location.
            if (userData != null) {
                for (Map.Entry<String, String> entry : userData.entrySet()) {
                    // Cleared keys map to null and are left out of the row.
                    if (entry.getValue() != null) {
                        row.appendQueryParameter(entry.getKey(), entry.getValue());
                    }
                }
            }
            // Appended after the user data, as the row's last field.
            row.appendQueryParameter("location", entity.getJsonStr());
            saveLogRow(mContext, LOG_TYPE_LOCATION, row);
        } catch (Exception e) {
            PPLoggerErrorLogTask.generateErrorLog(mContext, PPLoggerExceptionFactory.generateException(e));
        }
    }

    /**
     * Starts a log row of the type with the fields of every row: cp_type (first, so that the
     * type is followed by "&"), device UUID, app key, package and date.
     */
    public static Uri.Builder newLogRow(Context context, String type) throws Exception {
        // A missing app key becomes "", so app_key is always present in the row.
        String appKey = new PPLoggerCommonDataPreferences(context).getPPauthKey();
        // Date and time come from one instant, so they always name the same day.
        String now = PPLoggerDateUtil.getFormattedStringCurrentDate(PPLoggerDateUtil.PP_DATE_FORMAT_YYYYMMDD + PPLoggerDateUtil.PP_DATE_FORMAT_HHMMSS);
        // The formatted string is the date followed by the time. Its first 8 characters (YYYYMMDD)
        // go to cp_date and the rest (HHMMSS) to cp_time.
        return new Uri.Builder()
                .appendQueryParameter("cp_type", type)
                .appendQueryParameter("ckp", PPLoggerPPUUID.getPPUUID(context))
                .appendQueryParameter("app_key", appKey == null ? "" : appKey)
                .appendQueryParameter("cp_app", PPLoggerAppConfig.getPackageName(context))
                .appendQueryParameter("cp_date", now.substring(0, 8))
                .appendQueryParameter("cp_time", now.substring(8));
    }

    /** Stores the row in tn_logging, first dropping the oldest row of its type when the type is full. */
    public static void saveLogRow(Context context, String type, Uri.Builder row) throws Exception {
        // Only one row is dropped per save. Example: with 500 rows of the type stored, the oldest
        // is deleted and the new row brings the count back to 500.
        if (PPLoggerLoggingDBUtil.getLogCountOfLogCpType(context, type) >= MAX_ROWS_PER_TYPE) {
            PPLoggerLoggingDBUtil.deleteOldestLogOfCpType(context, type);
        }
        // What is stored is the encoded query without "?", starting with "cp_type=<type>&".
        PPLoggerLoggingDBUtil.saveLogData(context, row.build().getEncodedQuery());
    }
}
