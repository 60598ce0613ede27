/*
 * Base for the type validators. It holds the error name used to tag each wrapped exception and the
 * null-allowed flag, which defaults to false. The shown subclasses return null from validation on
 * success and return the error on failure instead of throwing it.
 */
package jp.evvetro.android.logger.validation.validator;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

// 検証処理を行うロジック(抽象)
public abstract class PPLoggerAbstDataValidator {
    // パラメータ規定変数
    protected String  errorName = "";
    protected boolean isNullable = false;


    // コンストラクタ
    public PPLoggerAbstDataValidator(String errorName) {
        super();
        this.errorName  = errorName;
    }

    // Null許容フラグ変更
    public void setNullable(boolean nullable) {
        this.isNullable = nullable;
    }

//////// 以下、汎用処理

    // Nullオブジェクトのエラーメッセージ
    protected PPLoggerException throwNullPointerException() {
        // Builds the exception but does not throw it; callers throw it themselves.
        return PPLoggerExceptionFactory.generateException(new NullPointerException("Parameter is Null object."), errorName);
    }


//////// 以下、個別処理(抽象)

    // 検証処理(抽象)
    public abstract PPLoggerException validation(Object mapObject);
}
