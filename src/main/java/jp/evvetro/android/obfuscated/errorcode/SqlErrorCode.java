package jp.evvetro.android.obfuscated.errorcode;

/**
 * Error codes sent as error_code in the error log.
 */
public enum SqlErrorCode {

    /**
     * This number is sent in the error log; changing it changes what is reported.
     */
    SQL_EXCEPTION(21);

    private final int code;

    SqlErrorCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
