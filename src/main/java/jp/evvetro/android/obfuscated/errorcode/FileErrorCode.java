package jp.evvetro.android.obfuscated.errorcode;

/**
 * Error codes sent as error_code in the error log.
 */
public enum FileErrorCode {

    /**
     * This number is sent in the error log; changing it changes what is reported.
     */
    FILE_EXCEPTION(51);

    private final int code;

    FileErrorCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
