package jp.evvetro.android.obfuscated.errorcode;

/**
 * Error codes sent as error_code in the error log.
 */
public enum GeneralErrorCode {

    /**
     * These numbers are sent in the error log; changing one changes what is reported.
     */
    EXCEPTION(1),
    RUNTIME_EXCEPTION(2),
    IO_EXCEPTION(3),
    ERROR(4);

    private final int code;

    GeneralErrorCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
