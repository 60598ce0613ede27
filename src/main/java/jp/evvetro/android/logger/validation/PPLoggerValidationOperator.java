/*
 * Runs one validation through a factory, which supplies the validator and also logs any error that
 * validator returns.
 */
package jp.evvetro.android.logger.validation;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.validation.factory.PPLoggerAbstValidatorFactory;

public class PPLoggerValidationOperator {

    // 検証処理の起動
    public boolean execute(Context context, PPLoggerAbstValidatorFactory factory, Object object) {
        boolean result = false;

        // A null context or factory returns false without validating or logging anything.
        if (context == null || factory == null) {
            return result;
        }

        // ロジックの実行
        PPLoggerException loggerException = factory.validator().validation(object);

        // ロギングの実行
        if (loggerException == null) {
            result = true;
        }
        else {
            // Only failures reach here, and the method still returns false after logging.
            factory.logGenerator(context, loggerException);
        }

        return result;
    }
}
