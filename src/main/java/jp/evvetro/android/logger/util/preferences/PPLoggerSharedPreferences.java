/*
 * Wraps one named private SharedPreferences file; subclasses supply the file name and their key
 * constants. The file is opened once, in the constructor. If the context is null or the name is
 * empty, the wrapper stays unopened: reads return their defaults and writes return false instead
 * of throwing. Writes use commit, so they block until stored and report whether storing succeeded.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public abstract class PPLoggerSharedPreferences {

    private SharedPreferences preferences;

    public PPLoggerSharedPreferences(Context context, String prefName) {
        instanceSharedPreferences(context, prefName);
    }

    private void instanceSharedPreferences(Context context, String prefName) {
        if (context != null && !TextUtils.isEmpty(prefName)) {
            this.preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }
    }

    private boolean isEnablePreferences() {
        return this.preferences != null;
    }

    private static boolean isNullObject(Object target) {
        return target == null;
    }

    public boolean commitClear() throws Exception {
        return !isEnablePreferences() ? false : this.preferences.edit().clear().commit();
    }

    protected boolean getBoolean(String key, boolean defValue) throws Exception {
        // A null key also returns the default without reaching SharedPreferences.
        if (!isEnablePreferences() || isNullObject(key)) {
            return defValue;
        }

        return this.preferences.getBoolean(key, defValue);
    }

    protected String getString(String key) throws Exception {

        String returnValue = null;

        if (!isEnablePreferences() || isNullObject(key)) {
            return returnValue;
        }

        // Returns the stored string, or null when the key is absent.
        return this.preferences.getString(key, returnValue);
    }

    protected boolean commitPutBoolean(String key, boolean value) throws Exception {
        return !isEnablePreferences() ? false : this.preferences.edit().putBoolean(key, value).commit();
    }

    public boolean commitRemove(String key) throws Exception {
        // A null key or unopened preferences returns false without touching storage.
        return !isEnablePreferences() || isNullObject(key) ? false : this.preferences.edit().remove(key).commit();
    }

    protected boolean commitPutString(String key, String value) throws Exception {
        return !isEnablePreferences() || isNullObject(key) ? false : this.preferences.edit().putString(key, value).commit();
    }

}
