/*
 * Runs a handler's validator against one value and, on failure, passes the resulting exception
 * back to that same handler.
 */
package jp.evvetro.android.obfuscated.validation;

import android.content.Context;

import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.handler.ErrorHandler;
import jp.evvetro.android.obfuscated.validator.Validator;

public final class ValueChecker {
    public static boolean validate(Context context, ErrorHandler handler, Object value) {
        // A null context or handler returns false at once, without validating or reporting
        // anything.
        boolean valid = context != null && handler != null;
        if(valid) {
            valid = false;
            Validator validator = handler.getValidator();
            // A null result means the value passed; any returned exception goes to handleError and
            // the method returns false.
            SdkException error = validator.validate(value);
            if(error == null) {
                valid = true;
            }
            else {
                handler.handleError(context, error);
            }
        }

        return valid;
    }
}
