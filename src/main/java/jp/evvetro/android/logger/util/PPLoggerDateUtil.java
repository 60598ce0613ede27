/*
 * Formats the current time with a pattern given by the caller, such as one of the two constants
 * here, always in US locale.
 */
package jp.evvetro.android.logger.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PPLoggerDateUtil {
    public static final String PP_DATE_FORMAT_YYYYMMDD = "yyyyMMdd";
    public static final String PP_DATE_FORMAT_HHMMSS = "HHmmss";
    
    public static String getFormattedStringCurrentDate(String dateFormat) throws Exception {
    	// A null or empty pattern returns null. An invalid pattern makes SimpleDateFormat throw
    	// IllegalArgumentException.
    	return TextUtils.isEmpty(dateFormat)?null:new SimpleDateFormat(dateFormat,Locale.US).format(new Date());
    }
}
