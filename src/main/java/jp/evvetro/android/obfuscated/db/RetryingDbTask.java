/*
 * Runs a database operation supplied by a subclass, one task at a time across the process, and
 * retries it when it fails with a lock-type message. Each failure is logged and reported through
 * EventTracker before the retry decision. A message containing one of the lock strings allows
 * another attempt, and anything else ends the call with null.
 */
package jp.evvetro.android.obfuscated.db;

import android.content.Context;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.Logger;

public abstract class RetryingDbTask {
    /**
     * Matched as substrings of the exception message, so longer or wrapped messages still count.
     */
    private final String[] lockMessages = {
            "database is locked",
            "database table is locked",
            "attempt to write a readonly database",
            "database schema has changed"
    };

    /**
     * Checked only when no lock string matched; a match here leaves the task unretried.
     */
    private final String[] corruptionMessages = {
            "database disk image is malformed",
            "file is encrypted or is not a database"
    };

    /**
     * Any exception thrown here is caught and classified by runWithRetry.
     */
    public abstract Object execute() throws Exception;

    /**
     * A null result from execute cannot be told apart from a failure. Tasks run one at a time:
     * they share each database's one connection, and each closes it when done.
     */
    public final Object executeWithRetry(Context context) {
        // Locking on the class object rather than on this makes the tasks of every subclass wait
        // for one another.
        synchronized (RetryingDbTask.class) {
            return runWithRetry(context);
        }
    }

    /**
     * tryCount counts lock failures, so execute runs at most twice. For example, the first call
     * throws "database is locked" and tryCount becomes 1. The second call throws it again,
     * tryCount becomes 2, and the check at the loop top returns null. Each retry follows at once,
     * with no delay.
     */
    private Object runWithRetry(Context context) {
        Object returnVal;
        int tryCount = 0;

        while (true) {
            try {
                if (2 <= tryCount) {
                    return null;
                }

                returnVal = execute();
                break;

            } catch (Exception ex) {
                boolean retry = false;

                /* ログ出力 */
                Logger.logError();

                /* エラーの報告 */
                EventTracker.reportError(context, ExceptionConverter.toException(ex));

                /* ロックメッセージの場合、リトライを行う */
                if (ex.getMessage() != null) {

                    for (String message : lockMessages) {
                        if (ex.getMessage().indexOf(message) != -1) {
                            retry = true;
                        }
                    }

                    if (retry == false) {
                        for (String message : corruptionMessages) {
                            if (ex.getMessage().indexOf(message) != -1) {
                                retry = false;
                            }
                        }
                    }
                }

                if (retry) {
                    ++tryCount;
                } else {
                    return null;
                }
            }
        }

        return returnVal;
    }
}
