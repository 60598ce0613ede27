/*
 * Supplies a string validator for a "|"-separated list of data source names and sends its errors
 * to the error-log task. Each validator() call builds a new validator.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerSDKInputException;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;
import jp.evvetro.android.logger.validation.validator.PPLoggerStringValidator;

public class PPLoggerDataSourcesValidatorFactory extends PPLoggerAbstValidatorFactory {

    @Override
    public PPLoggerAbstDataValidator validator() {
        /**
         * DataSources用String検証ロジッククラス:
         *
         * 複数のsourceを"|"で区切った文字列のパターンマッチを行う。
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
         *  英小文字と"_"、"|"のみ、0文字以上の入力。
         *
         */
        String pattern = "^[a-z_|]*$";
        // Only the allowed characters are checked, not how the separators are placed. "a|b" and
        // "a||b" both match, while "A|b" fails. "" is still rejected by the empty check because
        // empty is never enabled here.
        validator.setStringPattern(pattern);


        return validator;
    }

    @Override
    public void logGenerator(Context context, PPLoggerException loggerException) {
        PPLoggerErrorLogTask.generateErrorLog(context, loggerException);
    }

}
