/*
 * Runs error-log tasks on one background HandlerThread that is started lazily and kept in a static
 * field. The first post starts the thread. Removing a task quits the thread and clears both static
 * fields, so the next post starts a fresh thread.
 */
package jp.evvetro.android.logger.util;

import android.os.Handler;
import android.os.HandlerThread;

public final class PPLoggerThreadUtil {

    private final static String PP_LOGGER_ERROR_THREAD_NAME = "pplogger_error_log_thread";

    private static PPLoggerThreadUtil ppLoggerThreadUtil;
    private static HandlerThread ppLoggerErrorLogHandlerThread;

    private PPLoggerThreadUtil() {
    }

    public synchronized static PPLoggerThreadUtil getInstance() {

        if (ppLoggerThreadUtil == null) {
            ppLoggerThreadUtil = new PPLoggerThreadUtil();
        }

        return ppLoggerThreadUtil;
    }

    private synchronized static HandlerThread getErrorLogThreadInstance() throws Exception{

        if (ppLoggerErrorLogHandlerThread == null) {
            ppLoggerErrorLogHandlerThread = new HandlerThread(PP_LOGGER_ERROR_THREAD_NAME);
            ppLoggerErrorLogHandlerThread.start();
        }

        return ppLoggerErrorLogHandlerThread;
    }

    /**
     * A null task returns false. Otherwise a new Handler on the thread's looper queues the task,
     * and post returns false once that looper is quitting.
     */
    public final boolean setPPLoggerErrorLogHandlerPost(Runnable process) throws Exception {return process == null?false:new Handler(getErrorLogThreadInstance().getLooper()).post(process);
    }

    public final boolean removePPLoggerErrorLogHandler(Runnable process) throws Exception {

        boolean isSuccess = false;

        // If no thread has been started, nothing happens and the method returns false, so no
        // thread is created only to be quit.
        if (process != null && ppLoggerErrorLogHandlerThread != null) {
            new Handler(getErrorLogThreadInstance().getLooper()).removeCallbacks(process);
            // quit ends the looper without running messages still queued, not just the given task.
            // The method returns quit's result.
            isSuccess = getErrorLogThreadInstance().quit();

            // Clearing both statics makes the next getInstance and getErrorLogThreadInstance calls
            // build new objects.
            quitStaticParam();
        }

        return isSuccess;
    }

    private void quitStaticParam(){

        if (ppLoggerErrorLogHandlerThread != null) {
            ppLoggerErrorLogHandlerThread = null;
        }

        if (ppLoggerThreadUtil != null) {
            ppLoggerThreadUtil = null;
        }

    }
}
