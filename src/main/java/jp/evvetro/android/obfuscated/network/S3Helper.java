package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * The S3 file URLs (https://files.sdk-vendor.example/<appKey>/<folder>/<fileName>?uuid=<uuid>)
 * and their S3 (version 2) request signatures.
 */
public final class S3Helper {

    private static final String S3_HOST = "https://files.sdk-vendor.example";

    /**
     * @param folder the folder under the app's, or null for a file at the app's root
     */
    public static String buildUrl(final String appKey, final String folder, final String fileName,
            final String uuid) {
        return S3_HOST + path(appKey, folder, fileName) + "?uuid=" + uuid;
    }

    /**
     * The signature that follows "AWS <accessKeyId>:" in the Authorization header of a GET of
     * the file: Base64 of the HMAC-SHA1, keyed by secretAccessKey, of the request's method,
     * date, security token and path. Null when it cannot be made.
     */
    public static String sign(final Context context, final String appKey, final String folder,
            final String fileName, final String accessKeyId, final String secretAccessKey,
            final String sessionToken) {
        final String toSign = "GET\n\n\n" + DateHelper.nowString() + "\n"
                + "x-amz-security-token:" + sessionToken + "\n"
                + path(appKey, folder, fileName);
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretAccessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Logger.e();
            return null;
        }
    }

    private static String path(final String appKey, final String folder, final String fileName) {
        return "/" + appKey + (folder == null ? "" : "/" + folder) + "/" + fileName;
    }
}
