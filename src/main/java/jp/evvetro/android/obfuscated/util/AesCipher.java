/*
 * Encrypts a byte array with AES in ECB mode with PKCS5 padding under one fixed key built from a
 * string constant, and returns the cipher bytes. Each call builds a fresh key and Cipher, so calls
 * share no state.
 */
package jp.evvetro.android.obfuscated.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    /**
     * デフォルトの暗号鍵。
     * アルゴリズム:AES、暗号化モード:ECB、パディング:PKCS5Padding
     */
    private static final String SECRET_KEY = "YOUR_AES_KEY_16B";

    /** アルゴリズム AES。 */
    private static final String AES = "AES";

    /** 暗号化モード:ECB、パディング:PKCS5Padding。 */
    private static final String AES_ECB_PKCS5_PADDING = "AES/ECB/PKCS5Padding";

    /** UTF-8エンコーディング。 */
    private static final String UTF8 = "UTF-8";

    /**
     * 暗号化する。
     * @param value 暗号化するデータ
     * @return 暗号化したデータ。失敗した場合はnull
     */
    public static byte[] encrypt(final byte[] value) {

        // １．SecretKeySpecクラスをインスタンス化
        // ２．Cipherクラスをインスタンス化
        // ３．Cipherクラスを初期化
        // 　　暗号化モード: 暗号化
        // ４．暗号化を実行する

        byte[] encryptedValue = null;
        // If any of the caught exceptions is thrown, encryptedValue stays null, and null is the
        // failure result the caller must check for.
        try {
            // The key is the UTF-8 bytes of SECRET_KEY. AES accepts only 16, 24 or 32 bytes, so
            // any other length makes init throw InvalidKeyException, and the method returns null.
            Key key = new SecretKeySpec(SECRET_KEY.getBytes(UTF8), AES);
            Cipher cipher = Cipher.getInstance(AES_ECB_PKCS5_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS5 padding adds 1 to 16 bytes, so the output length is the input rounded up to
            // the next multiple of 16. For example, 20 bytes give 32, and exactly 16 bytes also
            // give 32.
            encryptedValue = cipher.doFinal(value);
        } catch (UnsupportedEncodingException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (BadPaddingException e) {
        }
        return encryptedValue;

    }

}
