package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;

// ロジックとロギングを行う抽象ファクトリ
public abstract class PPLoggerAbstValidatorFactory {

    // 検証処理を行うロジック(抽象) in PPLoggerAbstDataValidator
    public abstract PPLoggerAbstDataValidator validator();

    // ロギング(抽象)
    public abstract void logGenerator(Context context, PPLoggerException loggerException);
}
