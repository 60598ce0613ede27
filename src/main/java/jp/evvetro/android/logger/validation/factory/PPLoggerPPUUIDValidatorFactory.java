/*
 * Builds the validator applied to the device UUID, a non-nullable string of fixed length matching
 * an anchored pattern, and routes any resulting logger exception to the error log task.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerSDKInputException;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;

/**
 * Checks a device UUID as UUID.randomUUID() writes it: 36 characters, lower-case hex in 8-4-4-4-12.
 */
public class PPLoggerPPUUIDValidatorFactory extends PPLoggerAbstValidatorFactory {

    @Override
    public PPLoggerAbstDataValidator validator() {
        // Failures are raised as PPLoggerSDKInputException, the class named by this string.
        PPLoggerStringValidator validator =
                new PPLoggerStringValidator(PPLoggerSDKInputException.class.getName());
        validator.setNullable(false);
        // 32 hex digits in 8-4-4-4-12 groups plus four hyphens make 36, so the length and the
        // pattern agree; an upper-case UUID still fails, because the pattern allows only a to f.
        validator.setStringLength(36);
        validator.setStringPattern("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
        return validator;
    }

    @Override
    public void logGenerator(Context context, PPLoggerException loggerException) {
        PPLoggerErrorLogTask.generateErrorLog(context, loggerException);
    }
}
