/*
 * Shifts only the first hex digit of a string by a fixed key, modulo 16, and leaves the rest as
 * is. encryptionStr adds the key and decryptionStr subtracts it, so each undoes the other apart
 * from letter case.
 */
package jp.evvetro.android.logger.util;

public class PPLoggerEncryption {
    private static final int HEX_DECIMAL = 16;
    private static final int HEX_SINGLE_MAX = 15;
    private static final int ENCRIPTION_KEY_NUM = 7;

    public static String encryptionStr(String encryptionTargetStr) throws Exception {
        int maxCount = HEX_DECIMAL;

        // The first character must be a hex digit, or parseInt throws NumberFormatException. An
        // empty string makes substring throw.
        int encryptionCount = Integer.parseInt(encryptionTargetStr.substring(0, 1), maxCount);
        encryptionCount = encryptionCount + ENCRIPTION_KEY_NUM;

        // Masking with 15 wraps the sum into 0..15. For example, 'a' is 10, plus 7 gives 17, and
        // 17 & 15 = 1, so "a..." becomes "1...".
        String encryptionStr = Integer.toHexString(encryptionCount & HEX_SINGLE_MAX);

        return encryptionStr + encryptionTargetStr.substring(1);
    }

    public static String decryptionStr(String encryptionTargetStr) throws Exception {
        int maxCount = HEX_DECIMAL;

        int encryptionCount = Integer.parseInt(encryptionTargetStr.substring(0, 1), maxCount);
        encryptionCount = encryptionCount - ENCRIPTION_KEY_NUM;

        // The difference can go negative, and & 15 wraps it back. For example, 1 - 7 = -6 and -6 &
        // 15 = 10, giving "a". The output digit is always lower case.
        String encryptionStr = Integer.toHexString(encryptionCount & HEX_SINGLE_MAX);

        return encryptionStr + encryptionTargetStr.substring(1);
    }
}
