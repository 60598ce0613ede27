/*
 * Base for value validators: subclasses implement validate, returning null on success or an
 * SdkException tagged with the validator's name.
 */
package jp.evvetro.android.obfuscated.validator;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.exception.SdkException;

public abstract class Validator {
    protected final SdkException createNullError() {
        return ExceptionConverter.toNamedException(new NullPointerException("Parameter is Null object."), name);
    }

    protected String name;
    /**
     * Defaults to false, so a null target is rejected unless a subclass sets it.
     */
    protected boolean allowNull = false;
    public Validator(String name) {
        this.name = name;
    }
    public abstract SdkException validate(Object target);

}
