package jp.evvetro.android.obfuscated.exception;

/**
 * 例外基底クラス。
 *
 * 例外種別はエラーコードで表す。
 */
public class SdkException extends Exception {

    /** 例外種類を示すエラーコード */
    private int errorCode;
    /** このException発生前の例外クラス名 */
    private String className;

    /**
     * コンストラクタ
     */
    public SdkException() {
        // Without a cause, the recorded class name is this exception's own runtime class and the
        // error code stays 0.
        className = getClass().getName();
    }

    /**
     * コンストラクタ
     *
     * @param message   例外発生理由
     * @param errorCode エラーコード
     */
    public SdkException(final String message, final int errorCode) {
        super(message);
        this.errorCode = errorCode;
        className = getClass().getName();
    }

    /**
     * コンストラクタ
     *
     * @param message   例外発生理由
     * @param cause     例外
     * @param errorCode エラーコード
     */
    public SdkException(final String message, final Throwable cause, final int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
        // With a cause, the class name comes from the cause, so toString shows the wrapped
        // exception's class. The cause must not be null.
        className = cause.getClass().getName();
    }

    /**
     * エラコードを取得する。
     *
     * @return エラコード
     */
    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * クラス名を設定する。
     *
     * @param className クラス名
     */
    public final void setClassName(final String className) {
        this.className = className;
    }

    /**
     * クラス名を取得する。
     *
     * @return クラス名
     */
    public final String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        // クラス名
        String name = className;
        // This is null only after setClassName(null); the runtime class is used then.
        if (name == null) {
            name = getClass().getName();
        }

        // エラーメッセージ
        String msg = getLocalizedMessage();
        if (msg != null) {
            return name + ": " + msg;
        } else {
            return name;
        }
    }

}
