package jp.evvetro.android.obfuscated.log;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.Notification2;
import jp.evvetro.android.obfuscated.network.RequestManager;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Uploads stored log pages: each page's hashed query goes as a GET to the log endpoint.
 */
public final class LogSender {

    private static final String LOG_URL = "https://log.sdk-vendor.example/log";

    /**
     * Sends every page. Gives the ids of the pages answered 2xx with "true", or, when none was,
     * the ids of all pages with "false".
     */
    public static Pair<List<Long>, String> sendEntries(final List<Notification2> pages) {
        final List<Long> all = new ArrayList<Long>();
        final List<Long> sent = new ArrayList<Long>();
        final RequestManager manager = RequestManager.getInstance(null);
        for (final Notification2 page : pages) {
            all.add((long) page.id);
            try {
                manager.request(new ArrayList<Pair<String, String>>(), null, LOG_URL + page.notificationId);
                sent.add((long) page.id);
            } catch (IOException e) {
                Logger.e();
            }
        }
        return sent.isEmpty() ? new Pair<List<Long>, String>(all, "false")
                : new Pair<List<Long>, String>(sent, "true");
    }
}
