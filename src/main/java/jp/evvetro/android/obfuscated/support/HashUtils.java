/*
 * Helpers for an MD5 hex digest of a string and for a loose check that a string starts with a URL
 * scheme.
 */
package jp.evvetro.android.obfuscated.support;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @hide
 */
public final class HashUtils {

    /**
     * 文字列のMD5ハッシュを16進文字列で返す。
     *
     * @param input
     * @return ハッシュ値。アルゴリズムが使えない場合は null
     */
    public static String md5(String input) {
        String result = null;
        MessageDigest msgDgst = null;
        try {
            msgDgst = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII input depends
            // on it. A null input throws NullPointerException, which is not caught here.
            msgDgst.update(input.getBytes());
            byte[] bytes = msgDgst.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns the signed byte into 0 to 255. A one-digit result gets a
                // leading zero: byte 0x0A gives "a", written as "0a". The sixteen MD5 bytes thus
                // always give 32 lowercase hex characters.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) builder.append("0");
                builder.append(hex);
            }
            result = builder.toString();
        } catch (NoSuchAlgorithmException nsae) {
            result = null;
        }
        return result;
    }

    /**
     * 有効なURLかを正規表現でチェックする。
     *
     * @param url
     * @return 有効な場合は、{@link Boolean#TRUE}
     */
    public static Boolean isUrl(String url) {
        if (url == null) {
            return Boolean.FALSE;
        }
        return url.matches("^[0-9a-zA-Z\\-.]+://.*$");
    }

}
