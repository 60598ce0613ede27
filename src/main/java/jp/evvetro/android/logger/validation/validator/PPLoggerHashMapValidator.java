/*
 * Checks that an object is a HashMap or a subclass of it. Size limits are optional, and each key
 * and value can be passed to an optional nested validator. validation runs the null rule, the
 * cast, the minimum size, the maximum size and then the entries, stopping at the first failure.
 * Every failure comes back as a PPLoggerException, so a null return means the map passed.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

// 検証処理(HashMap)を行うロジッククラス
public class PPLoggerHashMapValidator extends PPLoggerAbstDataValidator {
    // パラメータ規定変数
    private boolean isCheckMinimumRange = false;
    private boolean isCheckMaxRange = false;

    private int minimumElementCount = 0;
    /**
     * Read only while isCheckMaxRange is true, and the setter assigns the flag and this value
     * together.
     */
    private int maxElementCount;

    // 各ElementのValidator
    private PPLoggerAbstDataValidator keyValidator = null;
    /**
     * When either validator is null, that side of every entry is left unchecked.
     */
    private PPLoggerAbstDataValidator valueValidator = null;


    // コンストラクタ
    public PPLoggerHashMapValidator(String errorName) {
        super(errorName);
    }


//////// 以下、セッタ系
    // HashMapの設定範囲チェック(Max)
    public void setHashMapElementMaxRange(int maxCount) {
        // A negative count turns the upper check off but keeps the old count. A count of 0 turns
        // it on, so then only an empty map passes.
        if (maxCount < 0) {
            this.isCheckMaxRange = false;
        } else {
            this.isCheckMaxRange = true;
            this.maxElementCount = maxCount;
        }
    }

    // HashMapの設定範囲チェック(Min)
    public void setHashMapElementMinimumRange(int minimumCount) {
        // A negative count turns the lower check off. Minimum and maximum are never compared, so a
        // minimum of 5 with a maximum of 2 makes every non-null map fail.
        if (minimumCount < 0) {
            this.isCheckMinimumRange = false;
        } else {
            this.isCheckMinimumRange = true;
            this.minimumElementCount = minimumCount;
        }
    }

    // HashMapのKey検証用ValidatorSetter
    public void setKeyValidator(PPLoggerAbstDataValidator keyValidator) {
        this.keyValidator = keyValidator;
    }

    // HashMapのValue検証用ValidatorSetter
    public void setValueValidator(PPLoggerAbstDataValidator valueValidator) {
        this.valueValidator = valueValidator;
    }



//////// 以下、汎用処理(個別的)

    // Nullオブジェクトの判定
    private void checkNonNullAndNullObject(Object mapObject) throws PPLoggerException {
        // Null is rejected only when nullable is off; an allowed null skips all later checks in
        // validation.
        if ((! this.isNullable) && (mapObject == null)) {
            throw throwNullPointerException();
        }
    }

    // キャストを起動
    private HashMap<?, ?> castHashMapFromObject(Object mapObject) throws PPLoggerException {
        HashMap<?, ?> genericsHashMap = null;

        try {
            // Any object that is not a HashMap, such as a TreeMap, raises ClassCastException here,
            // which is then wrapped with errorName.
            genericsHashMap = (HashMap<?, ?>)mapObject;
        }
        catch(ClassCastException classCastException) {
            // HashMap以外が入力されたデータ
            throw PPLoggerExceptionFactory.generateException(classCastException, errorName);
        }

        return genericsHashMap;
    }

    // 設定された範囲内かチェック (Min)
    private void checkHashMapMinimumElementCount(HashMap<?, ?> genericsHashMap) throws PPLoggerException {
        StringBuilder indexOutOfBoundBuilder = new StringBuilder("");

        // Example: with a minimum of 2 and a map of size 1, the message is
        // "java.util.HashMap(Size:1) is less than the Minimum(2) Element Count."
        if (isCheckMinimumRange && (genericsHashMap.size() < minimumElementCount)) {
            indexOutOfBoundBuilder.append(genericsHashMap.getClass().getName());
            indexOutOfBoundBuilder.append("(Size:");
            indexOutOfBoundBuilder.append(genericsHashMap.size());
            indexOutOfBoundBuilder.append(") is less than the Minimum(");
            indexOutOfBoundBuilder.append(minimumElementCount);
            indexOutOfBoundBuilder.append(") Element Count.");

            // 設定された設定範囲数よりも小さい数が入力された場合
            IndexOutOfBoundsException indexOutOfBoundsException = new IndexOutOfBoundsException(indexOutOfBoundBuilder.toString());
            throw PPLoggerExceptionFactory.generateException(indexOutOfBoundsException, errorName);
        }
    }

    // 設定された範囲内かチェック (Max)
    private void checkHashMapMaxElementCount(HashMap<?, ?> genericsHashMap) throws PPLoggerException {
        StringBuilder indexOutOfBoundBuilder = new StringBuilder("");

        // Only a size strictly greater than the maximum fails: with a maximum of 3, a map of size
        // 3 passes and size 4 fails.
        if (isCheckMaxRange && (genericsHashMap.size() > maxElementCount)) {
            indexOutOfBoundBuilder.append(genericsHashMap.getClass().getName());
            indexOutOfBoundBuilder.append("(Size:");
            indexOutOfBoundBuilder.append(genericsHashMap.size());
            indexOutOfBoundBuilder.append(") is greater than the Maximum(");
            indexOutOfBoundBuilder.append(maxElementCount);
            indexOutOfBoundBuilder.append(") Element Count.");

            // 設定された設定範囲数よりも大きい数が入力された場合
            IndexOutOfBoundsException indexOutOfBoundsException = new IndexOutOfBoundsException(indexOutOfBoundBuilder.toString());
            throw PPLoggerExceptionFactory.generateException(indexOutOfBoundsException, errorName);
        }
    }

    // Map全要素のKey要素を検証(KeyValidatorが設定された場合)
    private void checkKeyElementType(Object keyObject) throws PPLoggerException {
        if (keyValidator != null) {
            // keyValidatorが設定された場合に実行
            PPLoggerException keyValidationLoggerException = keyValidator.validation(keyObject);

            // The nested error is rethrown unchanged, so it carries the nested validator's
            // errorName, not this one.
            if (keyValidationLoggerException != null) {
                // 要素の検証にてエラーが発生した場合
                throw keyValidationLoggerException;
            }

        }
    }

    // Map全要素のValue要素を検証(ValueValidatorが設定された場合)
    private void checkValueElementType(Object valueObject) throws PPLoggerException {
        // As with keys, null values go to the value validator, and its nullable setting decides.
        if (valueValidator != null) {
            // valueValidatorが設定された場合に実行
            PPLoggerException valueValidationLoggerException = valueValidator.validation(valueObject);

            if (valueValidationLoggerException != null) {
                // 要素の検証にてエラーが発生した場合
                throw valueValidationLoggerException;
            }

        }
    }

    // Map全要素のKeyとValue要素を検証(KeyValidatorとValueValidatorが設定された場合)
    private void checkElementType(HashMap<?, ?> genericsHashMap) throws PPLoggerException {
        // Entries are visited in the map's iteration order, and each key is checked before its
        // value. The first failing key or value ends the walk.
        Set<? extends Map.Entry<?, ?>> hashMapSet = genericsHashMap.entrySet();

        for (Map.Entry<?, ?> map : hashMapSet) {
            if (map == null) {
                throw throwNullPointerException();
            }

            // Key:を検証
            checkKeyElementType(map.getKey());
            // Value:を検証
            checkValueElementType(map.getValue());
        }
    }



//////// 以下、個別処理の実装箇所(抽象を実装)

    // 検証(Override)処理
    public PPLoggerException validation(Object mapObject) {
        PPLoggerException loggerException = null;
        HashMap<?, ?> genericsHashMap = null;

        try {
            checkNonNullAndNullObject(mapObject);

            // A null that passed the nullable rule returns null right away, skipping the cast and
            // all element checks.
            if (mapObject != null) {
                genericsHashMap = castHashMapFromObject(mapObject);

                // 1.HashMapの設定範囲チェック
                checkHashMapMinimumElementCount(genericsHashMap);
                // Sizes are checked before entries, so an oversized map is reported without any
                // entry being visited.
                checkHashMapMaxElementCount(genericsHashMap);

                // 2.各要素の型チェック
                checkElementType(genericsHashMap);
            }
        }
        catch(PPLoggerException e) {
            loggerException = e;
        }
        catch(Throwable throwed) {
            // Any other Throwable raised during the checks is wrapped with errorName, so the
            // caller still gets a returned error rather than an exception.
            loggerException = PPLoggerExceptionFactory.generateException(throwed, errorName);
        }

        return loggerException;
    }

}
