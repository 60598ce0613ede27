/*
 * Marks a failure with the internal data validation code. The cause form needs a non-null cause,
 * since it reads the cause's message and class; a null cause message reads
 * "PPInternalDataException: null".
 */
package jp.evvetro.android.obfuscated.exception;

import jp.evvetro.android.obfuscated.errorcode.DataValidateErrorCode;

/**
 * SDK内部データ判定エラー時例外クラス。
 */
public class InternalDataException extends SdkException {

    /**
     * コンストラクタ
     */
    public InternalDataException() {
        super("PPInternalDataException", DataValidateErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.getCode());
    }

    /**
     * コンストラクタ
     *
     * @param ex 例外クラス
     */
    public InternalDataException(final Throwable ex) {
        super("PPInternalDataException: " + ex.getMessage(), ex, DataValidateErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.getCode());
        setClassName(ex.getClass().getName());
    }

}
