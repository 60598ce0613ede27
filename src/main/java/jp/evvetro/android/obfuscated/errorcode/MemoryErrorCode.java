package jp.evvetro.android.obfuscated.errorcode;

/**
 * Error codes sent as error_code in the error log.
 */
public enum MemoryErrorCode {

    /**
     * This number is sent in the error log; changing it changes what is reported.
     */
    OUT_OF_MEMORY_EXCEPTION(61);

    private final int code;

    MemoryErrorCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
