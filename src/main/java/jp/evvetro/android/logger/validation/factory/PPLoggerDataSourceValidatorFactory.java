/*
 * Supplies a string validator for a single data source name and sends its errors to the error-log
 * task. Each validator() call builds a new validator with its own settings.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerSDKInputException;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;

public class PPLoggerDataSourceValidatorFactory extends PPLoggerAbstValidatorFactory {

    @Override
    public PPLoggerAbstDataValidator validator() {
        /**
         * DataSource用String検証ロジッククラス:
         *
         * エラー名にはPPLoggerSDKInputExceptionのクラス名を使用する。
         *
         */
        PPLoggerStringValidator validator =
                new PPLoggerStringValidator(PPLoggerSDKInputException.class.getName());


        /**
         * Nullを許容するように設定
         */
        validator.setNullable(true);


        /**
         * 正規表現設定:
         *
         * パターン:
         *  英小文字と"_"のみ、0文字以上の入力。
         *
         */
        String pattern = "^[a-z_]*$";
        // Because nullable is set, null passes. "app_log" matches and "App" fails the pattern. ""
        // is rejected earlier by the empty check, since setEnableEmpty is never called here.
        validator.setStringPattern(pattern);


        return validator;
    }

    @Override
    public void logGenerator(Context context, PPLoggerException loggerException) {
        // Through the operator, the context is already known to be non-null when this runs.
        PPLoggerErrorLogTask.generateErrorLog(context, loggerException);
    }

}
