package jp.evvetro.android.obfuscated.errorcode;

/**
 * Error codes sent as error_code in the error log.
 */
public enum NetworkErrorCode {

    /**
     * This number is sent in the error log; changing it changes what is reported.
     */
    NETWORK_EXCEPTION(41);

    private final int code;

    NetworkErrorCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
