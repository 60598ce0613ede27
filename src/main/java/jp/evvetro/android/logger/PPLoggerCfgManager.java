package jp.evvetro.android.logger;

import android.content.Context;

import java.util.HashMap;

import jp.evvetro.android.logger.db.PPLoggerCfgUtil;

/**
 * Typed access to the logger cfg (pp_logger_cfg, through PPLoggerCfgUtil): one type per group,
 * booleans stored as "true" / "false".
 */
public class PPLoggerCfgManager {

    /**
     * Each type is a separate key space. The table is unique on (type, key), so one key may hold
     * different values under two types.
     */
    private static final String TYPE_OPTIN = "optin";
    private static final String TYPE_SYS = "sys";
    private static final String TYPE_DATA_SOURCE = "data_source";
    private static final String TYPE_USER_DATA = "user_data";
    private static final String TYPE_FLAG = "flag";

    private final Context mContext;

    private PPLoggerCfgManager(Context context) {
        mContext = context;
    }

    /**
     * Makes a new manager on every call, with no cached state, so every read goes to the table.
     */
    public static PPLoggerCfgManager getManager(Context context) {
        return new PPLoggerCfgManager(context);
    }

    public void setOptinDisplayFlag(String key, boolean value) {
        PPLoggerCfgUtil.setCfgValue(mContext, TYPE_OPTIN, key, String.valueOf(value));
    }

    public void setSysValue(String key, boolean value) {
        PPLoggerCfgUtil.setCfgValue(mContext, TYPE_SYS, key, String.valueOf(value));
    }

    /** False when unset or unreadable. */
    public boolean getSysValue(String key) {
        return getBoolean(TYPE_SYS, key);
    }

    public void setDataSource(String name, boolean enable) {
        PPLoggerCfgUtil.setCfgValue(mContext, TYPE_DATA_SOURCE, name, String.valueOf(enable));
    }

    /** False when unset or unreadable. */
    public boolean getDataSource(String name) {
        return getBoolean(TYPE_DATA_SOURCE, name);
    }

    public void setFlag(String key, boolean value) {
        PPLoggerCfgUtil.setCfgValue(mContext, TYPE_FLAG, key, String.valueOf(value));
    }

    /** A null value clears the key (PPLoggerCfgUtil.deleteCfgValue would clear it under every type). */
    public void setUserData(String key, String value) {
        // A null value is stored as given, and getUserData then maps the key to null.
        PPLoggerCfgUtil.setCfgValue(mContext, TYPE_USER_DATA, key, value);
    }

    /** Key to value, cleared keys mapping to null; null when unreadable. */
    public HashMap<String, String> getUserData() {
        return PPLoggerCfgUtil.getCfgValueHash(mContext, TYPE_USER_DATA);
    }

    private boolean getBoolean(String type, String key) {
        HashMap<String, String> values = PPLoggerCfgUtil.getCfgValueHash(mContext, type);
        // parseBoolean ignores case and reads null or any other text as false, so an unset or
        // unparsable value counts as false.
        return values != null && Boolean.parseBoolean(values.get(key));
    }
}
