/*
 * Stores a map from key strings to BroadcastReceiver classes as one preference string, "multi_gcm"
 * in "tccm.cfg", made of "key:class.Name" entries joined by commas. save writes the map out, and
 * load reads the string back and resolves each class through the context's class loader. A null
 * map is saved as null and a null string loads as null. An empty map saves as an empty string,
 * which loads back as an empty map.
 */
package jp.evvetro.android.obfuscated.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;

public final class MultiGcmConfig {

    public static HashMap<String, Class<? extends BroadcastReceiver>> load(Context context) {
        return parseReceivers(context, PrefsHelper.getString(context, "tccm.cfg", "multi_gcm"));
    }

    private static HashMap<String, Class<? extends BroadcastReceiver>> parseReceivers(Context context, @Nullable String fqcws) {
        if (fqcws == null) {
            return null;
        } else {
            HashMap<String, Class<? extends BroadcastReceiver>> appRegister = new HashMap<>();

            String[] fqcwList = fqcws.split(",");

            ClassLoader classLoader = context.getClassLoader();

            for (String fqcw : fqcwList) {
                // Each entry must split into exactly a key and a class name. For example,
                // "a:com.x.Recv" maps "a" to that class, while "a" or "a:b:c" is skipped.
                String[] receiverInfo = fqcw.split(":");
                if (receiverInfo != null && receiverInfo.length == 2) {
                    try {
                        Class<?> receiverClass = classLoader.loadClass(receiverInfo[1]);
                        // A later entry with the same key replaces an earlier one.
                        appRegister.put(receiverInfo[0], (Class<? extends BroadcastReceiver>) receiverClass);
                    } catch (ClassNotFoundException e) {
                        EventTracker.reportError(context, ExceptionConverter.toException(e));
                    }
                }
            }

            return appRegister;

        }
    }

    public static void save(Context context, HashMap<String, Class<? extends BroadcastReceiver>> multiGcmCfg) {
        String fqcws;
        if (multiGcmCfg == null) {
            fqcws = null;
        } else {
            Set<String> fqcwList = new HashSet<>();

            for (String key : multiGcmCfg.keySet()) {
                // Keys and class names must contain no comma or colon, or load cannot split them
                // apart again. HashSet order means the order of entries in the string can vary.
                fqcwList.add(String.format("%s:%s", key, (multiGcmCfg.get(key)).getName()));
            }

            fqcws = TextUtils.join(",", fqcwList);
        }

        PrefsHelper.putString(context, "tccm.cfg", "multi_gcm", fqcws);
    }
}
