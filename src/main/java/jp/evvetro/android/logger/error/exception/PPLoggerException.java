/*
 * Carries a logger error code and the class name that the error log reports as error_name, next to
 * the usual message and cause.
 */
package jp.evvetro.android.logger.error.exception;

/**
 * ロガーの例外基底クラス。
 *
 * 例外種別はエラーコードで表す。
 */
public class PPLoggerException extends Exception {

    /** 例外種類を示すエラーコード */
    private final int errorCode;
    /** このException発生前の例外クラス名 */
    private String className;

    public PPLoggerException(final String message, final int errorCode) {
        super(message);
        this.errorCode = errorCode;
        // Without a cause, the reported name is this exception's own class, e.g.
        // PPLoggerSDKInputException or PPLoggerException.
        className = getClass().getName();
    }

    public PPLoggerException(final String message, final Throwable cause, final int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
        // With a cause, the reported name is the wrapped class, so a converted IOException still
        // reads java.io.IOException.
        className = cause.getClass().getName();
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final void setClassName(final String className) {
        this.className = className;
    }

    public final String getClassName() {
        return className;
    }
}
