/*
 * Reads whether a conversion is recorded as sent, from the private "pp_ad_manager.cfg"
 * preferences; it returns false when the key has never been written.
 */
package jp.evvetro.android.obfuscated.support;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConversionStatus {
    public static boolean isConversionSent(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE);
        return pref.getBoolean("pp_is_sent_conversion_correct", false);
    }
}
