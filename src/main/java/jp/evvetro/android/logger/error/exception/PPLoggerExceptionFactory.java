/*
 * Turns any Throwable into a PPLoggerException with an error code, so every catch block can pass
 * its failure to the error log without null checks. The one-argument form picks the code by the
 * exception's class. The two-argument form lets the caller name the exception type it wants, and
 * falls back to the class lookup when that name is empty.
 */
package jp.evvetro.android.logger.error.exception;

import android.database.SQLException;
import android.os.DeadObjectException;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/**
 * 例外変換クラス。基底例外をPPLoggerExceptionに変換する。
 *
 * The codes are the logger's own; they reach only the error_code field of an error-log row.
 */
public final class PPLoggerExceptionFactory {

    private static final int EXCEPTION_CODE = 9000;
    static final int SDK_INPUT_ERROR_CODE = 9100;

    /** Codes by exact class name; any other class gets EXCEPTION_CODE. */
    private static final HashMap<String, Integer> ERROR_CODES = new HashMap<>();
    static {
        // Lookup matches the exact class name, not instanceof: a subclass such as
        // java.net.ConnectException or javax.net.ssl.SSLHandshakeException finds no entry and gets
        // EXCEPTION_CODE 9000 rather than 9004.
        ERROR_CODES.put(SQLException.class.getName(), 9001);
        ERROR_CODES.put(RuntimeException.class.getName(), 9002);
        ERROR_CODES.put(DeadObjectException.class.getName(), 9003);
        ERROR_CODES.put(SSLException.class.getName(), 9004);
        ERROR_CODES.put(SocketException.class.getName(), 9004);
        ERROR_CODES.put(SocketTimeoutException.class.getName(), 9004);
        ERROR_CODES.put(TimeoutException.class.getName(), 9004);
        ERROR_CODES.put(FileNotFoundException.class.getName(), 9005);
        ERROR_CODES.put(IOException.class.getName(), 9006);
        ERROR_CODES.put(OutOfMemoryError.class.getName(), 9007);
        ERROR_CODES.put(Error.class.getName(), 9008);
    }

    /**
     * 例外を変換しPPLoggerExceptionを返す。nullは返さない。
     */
    public static PPLoggerException generateException(final Throwable ex) {
        if (ex == null) {
            return new PPLoggerException("Exception is Null.", EXCEPTION_CODE);
        }
        final Integer errorCode = ERROR_CODES.get(ex.getClass().getName());
        String message = ex.getMessage();
        // A null or empty message is replaced, so the stored error_message is never blank.
        if (TextUtils.isEmpty(message)) {
            message = "Error Message is Null or Empty.";
        }
        return new PPLoggerException(message, ex, errorCode == null ? EXCEPTION_CODE : errorCode);
    }

    /**
     * 例外名が指定された場合、その例外名に応じたExceptionを返却する。
     * 例外名が無い場合は例外クラスからエラーコードを判定する。
     */
    public static PPLoggerException generateException(final Throwable ex, final String errorName) {
        if (ex == null) {
            return new PPLoggerException("Exception is Null(errorName:" + errorName + ").", EXCEPTION_CODE);
        }
        if (TextUtils.isEmpty(errorName)) {
            return generateException(ex);
        }
        // Only PPLoggerSDKInputException's name is recognized; any other non-empty name yields a
        // plain PPLoggerException with EXCEPTION_CODE whose message records that name.
        if (errorName.equals(PPLoggerSDKInputException.class.getName())) {
            return new PPLoggerSDKInputException(ex);
        }
        return new PPLoggerException("Error Name is different(errorName:" + errorName + ").", ex, EXCEPTION_CODE);
    }
}
