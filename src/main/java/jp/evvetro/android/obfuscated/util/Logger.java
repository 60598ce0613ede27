package jp.evvetro.android.obfuscated.util;

/**
 * The SDK's internal log. Callers build their messages but pass none, so every level is a no-op.
 */
public final class Logger {

    /**
     * Every level takes no arguments and returns at once. Giving a level output means adding
     * parameters and updating each caller.
     */
    public static void b() {
    }

    public static void d() {
    }

    public static void debug() {
    }

    public static void e() {
    }

    public static void error() {
    }

    public static void info() {
    }

    public static void logDebug() {
    }

    public static void logError() {
    }

    public static void logNotSupported() {
    }

    public static void logQueryError() {
    }

    public static void logWriteError() {
    }

    public static void trace() {
    }

    public static void verbose() {
    }

    public static void warn() {
    }
}
