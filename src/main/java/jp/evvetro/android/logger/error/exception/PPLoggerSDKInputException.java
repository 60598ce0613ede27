/*
 * Marks a failure caused by bad SDK input, with SDK_INPUT_ERROR_CODE and the cause's message after
 * a fixed prefix.
 */
package jp.evvetro.android.logger.error.exception;

/**
 * SDK入力値エラー時例外クラス。
 */
public class PPLoggerSDKInputException extends PPLoggerException {

    public PPLoggerSDKInputException(final Throwable ex) {
        super("PPLoggerSDKInputException: " + ex.getMessage(), ex, PPLoggerExceptionFactory.SDK_INPUT_ERROR_CODE);
    }
}
