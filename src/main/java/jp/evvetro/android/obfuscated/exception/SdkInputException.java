/*
 * Marks a failure with the SDK input validation code. The cause form reads the cause's message and
 * class, so the cause must be non-null; a null message shows as "PPSDKInputException: null".
 */
package jp.evvetro.android.obfuscated.exception;

import jp.evvetro.android.obfuscated.errorcode.DataValidateErrorCode;

/**
 * SDK入力値エラー時例外クラス。
 */
public class SdkInputException extends SdkException {

    /**
     * コンストラクタ
     */
    public SdkInputException() {
        super("PPSDKInputException", DataValidateErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.getCode());
    }

    /**
     * コンストラクタ
     *
     * @param ex 例外クラス
     */
    public SdkInputException(final Throwable ex) {
        super("PPSDKInputException: " + ex.getMessage(), ex, DataValidateErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.getCode());
        setClassName(ex.getClass().getName());
    }

}
