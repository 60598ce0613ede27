package jp.evvetro.android.obfuscated.log;

import android.content.Context;

import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.tasks.PrepareFeedbackTask;
import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * Starts uploads of stored log pages on the log thread.
 */
public final class RequestDispatcher {

    private static RequestDispatcher instance;

    private final Context context;

    private RequestDispatcher(final Context context) {
        this.context = context;
    }

    public static synchronized RequestDispatcher getInstance(final Context context) {
        if (instance == null) {
            instance = new RequestDispatcher(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sends the stored pages of this type, or of every type when null, and on success stamps the
     * send time (PrepareFeedbackTask.sendFeedback).
     */
    public void requestStatus(final String type) {
        ThreadDispatcher.getInstance().postLog(new Runnable() {
            @Override
            public void run() {
                try {
                    new PrepareFeedbackTask().sendFeedback(context, type);
                } catch (Exception e) {
                    Logger.e();
                }
            }
        });
    }
}
