package jp.evvetro.android.obfuscated.errorcode;

/**
 * Error codes sent as error_code in the error log.
 */
public enum DeadObjectErrorCode {

    /**
     * This number is sent in the error log; changing it changes what is reported.
     */
    DEAD_OBJECT_EXCEPTION(31);

    private final int code;

    DeadObjectErrorCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
