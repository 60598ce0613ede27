/*
 * Accepts null when allowed, and otherwise only a boxed Long. It returns a PPLoggerException for
 * anything else and null on success. Only the type is checked; the value itself has no range
 * limit.
 */
package jp.evvetro.android.logger.validation.validator;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

// 検証処理(Long)を行うロジッククラス
public class PPLoggerLongValidator extends PPLoggerAbstDataValidator {
    // パラメータ無し

    // コンストラクタ
    public PPLoggerLongValidator(String errorName) {
        super(errorName);
    }


//////// 以下、汎用処理(個別的)
    // Nullオブジェクトの判定
    private void checkNonNullAndNullObject(Object longObject) throws PPLoggerException {
        if ((! this.isNullable) && (longObject == null)) {
            throw throwNullPointerException();
        }
    }

    // キャストを起動
    private Long castLongFromObject(Object longObject) throws PPLoggerException {
        Long longVal = null;

        try {
            // The caller discards the cast result, because only the type matters. An Integer, such
            // as an autoboxed 5, fails here even though its value would fit in a long.
            longVal = (Long) longObject;
        }
        catch(ClassCastException classCastException) {
            // Long以外が入力されたデータ
            throw PPLoggerExceptionFactory.generateException(classCastException, errorName);
        }

        return longVal;
    }



//////// 以下、個別処理の実装箇所(抽象を実装)

    // 検証(Override)処理
    public PPLoggerException validation(Object longObject) {
        PPLoggerException loggerException = null;

        try {
            checkNonNullAndNullObject(longObject);

            // An allowed null skips the cast.
            if (longObject != null) {
                castLongFromObject(longObject);
            }
        }
        catch(PPLoggerException e) {
            loggerException = e;
        }
        catch(Throwable throwed) {
            // Any other Throwable is also wrapped with errorName instead of escaping.
            loggerException = PPLoggerExceptionFactory.generateException(throwed, errorName);
        }

        return loggerException;
    }

}
