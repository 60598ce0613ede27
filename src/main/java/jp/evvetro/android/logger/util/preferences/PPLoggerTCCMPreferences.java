/*
 * Stores a UUID, an error-log stop flag and a log reset flag in the tccm.cfg preferences. When
 * unset, the stop flag reads false and the reset flag reads true. The put methods discard the
 * commit result, so a failed write goes unreported to the caller.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerTCCMPreferences extends PPLoggerSharedPreferences {

    private static final String PREF_NAME = "tccm.cfg";

    private static final String KEY_ERROR_LOG = "error_log";
    private static final String KEY_LOG_RESET = "vl_log_reset";
    private static final String KEY_UUID = "uuid";

    public PPLoggerTCCMPreferences(Context context) {
        super(context, PREF_NAME);
    }

    public void commitPutPPUUID(String value) throws Exception {
        commitPutString(KEY_UUID, value);
    }

    public boolean getStopFlagOfErrorLog() throws Exception {
        return getBoolean(KEY_ERROR_LOG, false);
    }

    public void commitPutStopErrorLog(boolean value) throws Exception {
        commitPutBoolean(KEY_ERROR_LOG, value);
    }

    public boolean getResetVLLog() throws Exception {
        return getBoolean(KEY_LOG_RESET, true);
    }

    public void commitPutResetVLLog(boolean value) throws Exception {
        commitPutBoolean(KEY_LOG_RESET, value);
    }

    public String getPPUUID() throws Exception {
        return getString(KEY_UUID);
    }

}
