/*
 * Abstract pairing of a validator and an error callback: subclasses supply the check and decide
 * how a failure is reported.
 */
package jp.evvetro.android.obfuscated.handler;

import android.content.Context;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.validator.Validator;

public abstract class ErrorHandler {
    public abstract Validator getValidator();
    public abstract void handleError(Context context, SdkException error);

}
