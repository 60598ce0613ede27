/*
 * Checks that an object is an android.util.Pair, then checks its first and second members in that
 * order. Each member has its own null rule and an optional nested validator. The first failure
 * stops the checks and is returned as a PPLoggerException; null means the pair passed.
 */
package jp.evvetro.android.logger.validation.validator;

import android.util.Pair;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

// 検証処理(Pair)を行うロジッククラス
public class PPLoggerPairValidator extends PPLoggerAbstDataValidator {
    // パラメータ規定変数
    private boolean isFirstElementNullable = false;
    /**
     * Both member null flags default to false, so null members are rejected unless the setters
     * allow them.
     */
    private boolean isSecondElementNullable = false;
    private PPLoggerAbstDataValidator firstElementValidator = null;
    /**
     * A null validator means that member is only checked for null.
     */
    private PPLoggerAbstDataValidator secondElementValidator = null;


    // コンストラクタ
    public PPLoggerPairValidator(String errorName) {
        super(errorName);
    }


//////// 以下、セッタ系
    // PairのFirstNullableのセットメソッド
    public void setFirstElementNullable(boolean firstNullable) {
        this.isFirstElementNullable = firstNullable;
    }


    // PairのSecondNullableのセットメソッド
    public void setSecondElementNullable(boolean secondNullable) {
        this.isSecondElementNullable = secondNullable;
    }

    // PairのFirstElementValidatorのセットメソッド
    public void setFirstElementValidator(PPLoggerAbstDataValidator firstValidator) {
        this.firstElementValidator = firstValidator;
    }

    // PairのSecondElementValidatorのセットメソッド
    public void setSecondElementValidator(PPLoggerAbstDataValidator secondValidator) {
        this.secondElementValidator = secondValidator;
    }



//////// 以下、汎用処理(個別的)

    // Nullオブジェクトの判定
    private void checkNonNullAndNullObject(Object pairObject) throws PPLoggerException {
        if ((! this.isNullable) && (pairObject == null)) {
            throw throwNullPointerException();
        }
    }

    // キャストを起動
    private Pair<?, ?> castPairFromObject(Object pairObject) throws PPLoggerException {
        Pair<?, ?> genericsPair = null;

        try {
            // Any object that is not a Pair raises ClassCastException here, which is wrapped with
            // errorName. The cast does not check the member types.
            genericsPair = (Pair<?, ?>)pairObject;
        }
        catch(ClassCastException classCastException) {
            // Pair以外が入力されたデータ
            throw PPLoggerExceptionFactory.generateException(classCastException, errorName);
        }

        return genericsPair;
    }


    // Pair型の第1引数を検証(firstElementValidatorが設定された場合)
    private void checkFirstElementType(Object firstPair) throws PPLoggerException {
        // Example: Pair.create(null, 1L) with first nulls disallowed fails with "First element is
        // Null object." before the second member is looked at.
        if ((! this.isFirstElementNullable) && (firstPair == null)) {
            NullPointerException nullPointerException =
                    new NullPointerException("First element is Null object.");
            throw PPLoggerExceptionFactory.generateException(nullPointerException, errorName);
        }

        // A null member that was allowed skips its validator.
        if ((firstPair != null) && (firstElementValidator != null)) {
            // firstElementValidatorが設定された場合に実行
            PPLoggerException valueValidationLoggerException = firstElementValidator.validation(firstPair);

            // The nested error is rethrown unchanged, so it carries the nested validator's
            // errorName.
            if (valueValidationLoggerException != null) {
                // 要素の検証にてエラーが発生した場合
                throw valueValidationLoggerException;
            }

        }
    }

    // Pair型の第2引数を検証(secondElementValidatorが設定された場合)
    private void checkSecondElementType(Object secondPair) throws PPLoggerException {
        // Reached only after the first member passed, and the same rules apply to the second.
        if ((! this.isSecondElementNullable) && (secondPair == null)) {
            NullPointerException nullPointerException =
                    new NullPointerException("Second element is Null object.");
            throw PPLoggerExceptionFactory.generateException(nullPointerException, errorName);
        }

        if ((secondPair != null) && (secondElementValidator != null)) {
            // secondElementValidatorが設定された場合に実行
            PPLoggerException valueValidationLoggerException = secondElementValidator.validation(secondPair);

            if (valueValidationLoggerException != null) {
                // 要素の検証にてエラーが発生した場合
                throw valueValidationLoggerException;
            }

        }
    }



//////// 以下、個別処理の実装箇所(抽象を実装)

    // 検証(Override)処理
    public PPLoggerException validation(Object pairObject) {
        PPLoggerException loggerException = null;
        Pair<?, ?> genericsPair = null;

        try {
            checkNonNullAndNullObject(pairObject);

            if (pairObject != null) {
                // An allowed null pair skips the cast and both member checks.
                genericsPair = castPairFromObject(pairObject);

                // 1.Pair第1引数の型チェック
                checkFirstElementType(genericsPair.first);
                // 2.Pair第2引数の型チェック
                checkSecondElementType(genericsPair.second);
            }
        }
        catch(PPLoggerException e) {
            loggerException = e;
        }
        catch(Throwable throwed) {
            // Any other Throwable during the checks is wrapped with errorName and returned.
            loggerException = PPLoggerExceptionFactory.generateException(throwed, errorName);
        }

        return loggerException;
    }

}
