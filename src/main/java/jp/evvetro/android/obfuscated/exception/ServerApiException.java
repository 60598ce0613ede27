/*
 * Marks a failure with the server data validation code. The cause form requires a non-null cause,
 * whose message is appended, so a cause without a message gives "PPServerAPIException: null".
 */
package jp.evvetro.android.obfuscated.exception;

import jp.evvetro.android.obfuscated.errorcode.DataValidateErrorCode;

/**
 * サーバAPI判定エラー時例外クラス。
 */
public class ServerApiException extends SdkException {

    /**
     * コンストラクタ
     */
    public ServerApiException() {
        super("PPServerAPIException", DataValidateErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.getCode());
    }

    /**
     * コンストラクタ
     *
     * @param ex 例外クラス
     */
    public ServerApiException(final Throwable ex) {
        super("PPServerAPIException: " + ex.getMessage(), ex, DataValidateErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.getCode());
        setClassName(ex.getClass().getName());
    }

}
