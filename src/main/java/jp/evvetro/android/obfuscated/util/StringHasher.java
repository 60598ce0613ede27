package jp.evvetro.android.obfuscated.util;

import jp.evvetro.android.obfuscated.support.HashUtils;

/**
 * Seals a log query: appends "hash", the MD5 hex of the query before it.
 */
public final class StringHasher {

    public static String hash(final String query) {
        // The hash covers query alone, so anything added after sealing is not covered.
        return query + "&hash=" + HashUtils.md5(query);
    }
}
