/*
 * Checks that an object is a List, with optional minimum and maximum sizes. Each element must be
 * non-null unless nulls are allowed, and must pass an optional element validator. validation runs
 * the null rule, the cast, the minimum size, the maximum size and then the elements by index. It
 * stops at the first failure and returns it as a PPLoggerException; null means the list passed.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.List;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

// 検証処理(List)を行うロジッククラス
public class PPLoggerListValidator extends PPLoggerAbstDataValidator {
    // パラメータ規定変数
    private boolean isCheckMinimumRange = false;
    private boolean isCheckMaxRange = false;

    private int minimumElementCount = 0;
    /**
     * Governs null elements, separately from isNullable, which governs the list itself.
     */
    private boolean isElementNullable = false;

    private int maxElementCount;
    /**
     * When null, elements are only checked for nulls.
     */
    private PPLoggerAbstDataValidator elementValidator = null;


    // コンストラクタ
    public PPLoggerListValidator(String errorName) {
        super(errorName);
    }


//////// 以下、セッタ系
    // ListのElementNullableのセットメソッド
    public void setElementNullable(boolean nullable) {
        this.isElementNullable = nullable;
    }

    // Listの設定範囲チェック(Max)
    public void setListElementMaxRange(int maxCount) {
        // A negative count turns the upper check off. A count of 0 turns it on, so then only an
        // empty list passes.
        if (maxCount < 0) {
            this.isCheckMaxRange = false;
        } else {
            this.isCheckMaxRange = true;
            this.maxElementCount = maxCount;
        }
    }

    // Listの設定範囲チェック(Min)
    public void setListElementMinimumRange(int minimumCount) {
        // A negative count turns the lower check off. Minimum and maximum are never compared, so a
        // minimum above the maximum rejects every non-null list.
        if (minimumCount < 0) {
            this.isCheckMinimumRange = false;
        } else {
            this.isCheckMinimumRange = true;
            this.minimumElementCount = minimumCount;
        }
    }

    // List各要素用ValidatorSetter
    public void setElementValidator(PPLoggerAbstDataValidator elementValidator) {
        this.elementValidator = elementValidator;
    }



//////// 以下、汎用処理(個別的)

    // Nullオブジェクトの判定
    private void checkNonNullAndNullObject(Object listObject) throws PPLoggerException {
        if ((! this.isNullable) && (listObject == null)) {
            throw throwNullPointerException();
        }
    }

    // キャストを起動
    private List<?> castListFromObject(Object listObject) throws PPLoggerException {
        List<?> genericsList = null;

        try {
            // Any List implementation passes this cast, for example an ArrayList or a list from
            // Arrays.asList. Other types raise ClassCastException, which is wrapped with
            // errorName.
            genericsList = (List<?>)listObject;
        }
        catch(ClassCastException classCastException) {
            // List以外が入力されたデータ
            throw PPLoggerExceptionFactory.generateException(classCastException, errorName);
        }

        return genericsList;
    }

    // 設定された範囲内かチェック (Min)
    private void checkListMinimumElementCount(List<?> elementList) throws PPLoggerException {
        StringBuilder indexOutOfBoundBuilder = new StringBuilder("");

        // Example: with a minimum of 1 and an empty ArrayList, the message is
        // "java.util.ArrayList(Size:0) is less than the Minimum(1) Element Count."
        if (isCheckMinimumRange && (elementList.size() < minimumElementCount)) {
            indexOutOfBoundBuilder.append(elementList.getClass().getName());
            indexOutOfBoundBuilder.append("(Size:");
            indexOutOfBoundBuilder.append(elementList.size());
            indexOutOfBoundBuilder.append(") is less than the Minimum(");
            indexOutOfBoundBuilder.append(minimumElementCount);
            indexOutOfBoundBuilder.append(") Element Count.");

            // 設定された設定範囲数よりも小さい数が入力された場合
            IndexOutOfBoundsException indexOutOfBoundsException = new IndexOutOfBoundsException(indexOutOfBoundBuilder.toString());
            throw PPLoggerExceptionFactory.generateException(indexOutOfBoundsException, errorName);
        }
    }

    // 設定された範囲内かチェック (Max)
    private void checkListMaxElementCount(List<?> elementList) throws PPLoggerException {
        StringBuilder indexOutOfBoundBuilder = new StringBuilder("");

        // Only a size strictly greater than the maximum fails: a maximum of 2 accepts a size-2
        // list and rejects a size-3 list.
        if (isCheckMaxRange && (elementList.size() > maxElementCount)) {
            indexOutOfBoundBuilder.append(elementList.getClass().getName());
            indexOutOfBoundBuilder.append("(Size:");
            indexOutOfBoundBuilder.append(elementList.size());
            indexOutOfBoundBuilder.append(") is greater than the Maximum(");
            indexOutOfBoundBuilder.append(maxElementCount);
            indexOutOfBoundBuilder.append(") Element Count.");

            // 設定された設定範囲数よりも大きい数が入力された場合
            IndexOutOfBoundsException indexOutOfBoundsException = new IndexOutOfBoundsException(indexOutOfBoundBuilder.toString());
            throw PPLoggerExceptionFactory.generateException(indexOutOfBoundsException, errorName);
        }
    }

    // List全要素を検証(ElementValidatorが設定された場合)
    private void checkElementType(List<?> elementList) throws PPLoggerException {
        // The size is read once before the loop, and elements are fetched by index.
        int arrayLength = elementList.size();
        Object elementObject = null;

        for (int count=0; count < arrayLength; count++) {
            // 各要素を検証
            elementObject = elementList.get(count);

            // Example: ["a", null] with element nulls disallowed fails with "No.1 element is Null
            // object.", since indexes count from 0.
            if ((! this.isElementNullable) && (elementObject == null)) {
                NullPointerException nullPointerException =
                        new NullPointerException("No." + count + " element is Null object.");
                throw PPLoggerExceptionFactory.generateException(nullPointerException, errorName);
            }

            // Allowed nulls skip the element validator, so the nested validator only sees non-null
            // elements.
            if ((elementObject != null) && (elementValidator != null)) {
                // elementValidatorが設定された場合に実行
                PPLoggerException validatorException = elementValidator.validation(elementObject);

                // The nested error is rethrown unchanged and carries the nested validator's
                // errorName.
                if (validatorException != null) {
                    // 要素の検証にてエラーが発生した場合
                    throw validatorException;
                }

            }
        }
    }



//////// 以下、個別処理の実装箇所(抽象を実装)

    // 検証(Override)処理
    public PPLoggerException validation(Object listObject) {
        PPLoggerException loggerException = null;
        List<?> elementList = null;

        try {
            checkNonNullAndNullObject(listObject);

            if (listObject != null) {
                elementList = castListFromObject(listObject);

                // 1.Listの設定範囲チェック
                checkListMinimumElementCount(elementList);
                // Sizes are checked before elements, so an oversized list is reported without any
                // element being visited.
                checkListMaxElementCount(elementList);

                // 2.各要素の型チェック
                checkElementType(elementList);
            }
        }
        catch(PPLoggerException e) {
            loggerException = e;
        }
        catch(Throwable throwed) {
            // Any other Throwable from the checks is wrapped with errorName, so failures come back
            // as a return value.
            loggerException = PPLoggerExceptionFactory.generateException(throwed, errorName);
        }

        return loggerException;
    }

}
