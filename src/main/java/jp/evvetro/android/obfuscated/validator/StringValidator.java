/*
 * Checks that a value is a String and, depending on its settings, that it is non-null, non-empty,
 * of an exact length and fully matching a regular expression. validate never throws: each failure,
 * including unexpected throwables, is returned as an SdkException named after this validator, and
 * null means the value passed.
 */
package jp.evvetro.android.obfuscated.validator;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.exception.SdkException;

public final class StringValidator extends Validator {
    private String pattern;
    private int length;
    /**
     * Both flags default to false, so an empty string is rejected and length is not compared
     * unless they are changed.
     */
    private boolean allowEmpty = false;
    private boolean checkLength = false;

    public StringValidator(String name) {
        super(name);
    }

    @Override
    public final SdkException validate(Object target) {
        SdkException ret = null;

        try {
            // Nullを許可している場合は、null値のチェックを飛ばし、ポインター参照できないtargetはこれ以下の処理はそもそも受け付けない
            if (!allowNull && target == null) {
                throw createNullError();
            }
            if (target != null) {
                // A non-String target fails the cast inside castToString and comes back as a named
                // exception, caught below.
                String targetString = castToString(target);

                // An empty string goes on only when allowEmpty is set; otherwise the else branch
                // reports it as empty.
                if (allowEmpty || targetString.length() != 0) {
                    StringBuilder errorMessage = new StringBuilder("");
                    if (checkLength && targetString.length() != length) {
                        errorMessage.append(targetString.getClass().getName());
                        errorMessage.append(" (Length:");
                        errorMessage.append(targetString.length());
                        errorMessage.append(") is not the length of the assumed.");

                        throw ExceptionConverter.toNamedException(new IndexOutOfBoundsException(errorMessage.toString()), name);
                    }

                    if (pattern != null) {
                        if (targetString == null) {
                            throw createNullError();
                        } else if (!Pattern.compile(pattern).matcher(targetString).matches()) {
                            errorMessage.append(targetString);
                            errorMessage.append(" (Class:");
                            errorMessage.append(target.getClass().getName());
                            errorMessage.append(") pattern mismatch.");

                            throw ExceptionConverter.toNamedException(new PatternSyntaxException(errorMessage.toString(), pattern, 0), name);
                        }
                    }
                } else {
                    throw ExceptionConverter.toNamedException(new IndexOutOfBoundsException(target.getClass().getName() + " is Empty."), name);
                }
            }
        } catch (SdkException e) {
            ret = e;
        } catch (Throwable t) {
            ret = ExceptionConverter.toNamedException(t, name);
        }

        return ret;
    }

    /**
     * The cast is only checked at run time, so a non-String target raises ClassCastException here,
     * which becomes a named SdkException.
     */
    private String castToString(Object target) throws SdkException {
        try {
            return (String) target;

        } catch (ClassCastException e) {
            throw ExceptionConverter.toNamedException(e, name);
        }
    }

    /**
     * A null pattern turns the regex check off.
     */
    public final void setPattern(String pattern) {
        this.pattern = pattern;
    }


}
