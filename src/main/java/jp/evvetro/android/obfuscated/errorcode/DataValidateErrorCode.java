package jp.evvetro.android.obfuscated.errorcode;

/**
 * Error codes sent as error_code in the error log.
 */
public enum DataValidateErrorCode {

    /**
     * These numbers are sent in the error log, so changing one changes what the log reports.
     */
    INTERNAL_DATA_VALIDATE_EXCEPTION(11),
    SDK_INPUT_DATA_VALIDATE_EXCEPTION(12),
    SERVER_DATA_VALIDATE_EXCEPTION(13);

    private final int code;

    DataValidateErrorCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
