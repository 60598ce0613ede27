/*
 * Checks that an object is a String. When configured, it also checks that the string is non-empty,
 * has an exact length and fully matches a regular expression. validation runs the null rule, the
 * cast, the empty check, the length check and the pattern check in that order. It returns the
 * first failure as a PPLoggerException, or null when the string passes.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

// 検証処理(文字列)を行うロジッククラス
public class PPLoggerStringValidator extends PPLoggerAbstDataValidator {

    // パラメータ規定変数
    private boolean isEnableEmpty = false;
    private boolean isCheckStringLength = false;
    /**
     * The length check tests for equality, so it demands an exact length rather than a maximum.
     */
    private int stringLength;

    /**
     * Null means no pattern check is done.
     */
    private String regularPattern = null;


    // コンストラクタ
    public PPLoggerStringValidator(String errorName) {
        super(errorName);
    }


//////// 以下、セッタ系
    // 文字数チェック用のセットメソッド
    public void setStringLength(int length) {
        // A negative length turns the exact-length check off. A length of 0 turns it on, and then
        // only "" passes, and only if empty strings are enabled.
        if (length < 0) {
            this.isCheckStringLength = false;
        }
        else {
            this.isCheckStringLength = true;
            this.stringLength = length;
        }
    }

    // 空文字許容フラグのセットメソッド
    public void setEnableEmpty(boolean emptyFlag) {
        this.isEnableEmpty = emptyFlag;
    }


    // パターンマッチ用のセットメソッド
    public void setStringPattern(String pattern) {
        // Stored as text and compiled on every validation, so an invalid pattern only fails when a
        // string is checked.
        this.regularPattern  = pattern;
    }


//////// 以下、汎用処理(個別的)

    // Nullオブジェクトの判定
    private void checkNonNullAndNullObject(Object stringObject) throws PPLoggerException {
        if ((! this.isNullable) && (stringObject == null)) {
            throw throwNullPointerException();
        }
    }

    // キャストを起動
    private String castStringFromObject(Object stringObject) throws PPLoggerException {
        String inputString = null;

        try {
            inputString = (String) stringObject;
        }
        catch(ClassCastException classCastException) {
            // 文字列以外が入力されたデータ
            throw PPLoggerExceptionFactory.generateException(classCastException, errorName);
        }

        return inputString;
    }


    // 文字数をチェック
    private void checkStringLength(String inputString) throws PPLoggerException {
        StringBuilder indexOutOfBoundBuilder = new StringBuilder("");

        // Example: with a length of 3, "abcd" fails with "java.lang.String (Length:4) is not the
        // length of the assumed."
        if (isCheckStringLength && (inputString.length() != stringLength)) {
            indexOutOfBoundBuilder.append(inputString.getClass().getName());
            indexOutOfBoundBuilder.append(" (Length:");
            indexOutOfBoundBuilder.append(inputString.length());
            indexOutOfBoundBuilder.append(") is not the length of the assumed.");

            // 想定外の文字数入力
            IndexOutOfBoundsException indexOutOfBoundsException = new IndexOutOfBoundsException(indexOutOfBoundBuilder.toString());
            throw PPLoggerExceptionFactory.generateException(indexOutOfBoundsException, errorName);
        }
    }

    // 空文字かをチェック
    private void checkNonEmptyAndStringEmpty(String inputString) throws PPLoggerException {
        // Runs before the length and pattern checks. With empty disallowed, "" fails here even
        // when the pattern, such as "^[a-z_]*$", would match it.
        if ((! this.isEnableEmpty) && (inputString.length() == 0)) {
            // 空文字データ
            IndexOutOfBoundsException indexOutOfBoundsException = new IndexOutOfBoundsException(inputString.getClass().getName() + " is Empty.");
            throw PPLoggerExceptionFactory.generateException(indexOutOfBoundsException, errorName);
        }
    }

    // regularPatternが設定された場合、パターンに一致するかをチェック
    private void checkRegularExpression(String inputString) throws PPLoggerException {
        Pattern pattern = null;
        Matcher matcher = null;

        if (regularPattern != null) {
            if (inputString == null) {
                throw throwNullPointerException();
            }

            // パターンの定義とマッチャーの取得
            pattern = Pattern.compile(regularPattern);
            matcher = pattern.matcher(inputString);

            // matches() requires the whole string to match, not just part of it. A mismatch is
            // reported as a PatternSyntaxException that carries the input, the pattern and index
            // 0.
            if (matcher.matches() == false) {
                String className = inputString.getClass().getName();
                PatternSyntaxException patternSyntaxException =
                        new PatternSyntaxException(
                                inputString + " (Class:" + className + ") pattern mismatch.", regularPattern, 0
                        );
                throw PPLoggerExceptionFactory.generateException(patternSyntaxException, errorName);
            }
        }
    }



//////// 以下、個別処理の実装箇所(抽象を実装)

    // 検証(Override)処理
    public PPLoggerException validation(Object stringObject) {
        PPLoggerException loggerException = null;
        String inputString = null;

        try {
            checkNonNullAndNullObject(stringObject);

            if (stringObject != null) {
                // An allowed null skips all string checks.
                inputString = castStringFromObject(stringObject);

                // 1.文字列が空文字か
                checkNonEmptyAndStringEmpty(inputString);

                // 2.文字数チェック
                checkStringLength(inputString);

                // 3.パターンマッチ
                checkRegularExpression(inputString);
            }
        }
        catch(PPLoggerException e) {
            loggerException = e;
        }
        catch(Throwable throwed) {
            // Any other Throwable, including a PatternSyntaxException from compiling a bad
            // pattern, is wrapped with errorName.
            loggerException = PPLoggerExceptionFactory.generateException(throwed, errorName);
        }

        return loggerException;
    }

}
