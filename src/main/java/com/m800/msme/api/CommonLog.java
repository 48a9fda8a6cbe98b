/*
 * Static logging front end that filters messages by a global level. Each message that passes goes
 * to an optional pluggable Logger, always under one fixed tag, and to Android logcat under the
 * caller's tag when console output is on. The level, the logger and the console switch are shared
 * static state that every call reads.
 */
package com.m800.msme.api;

import android.util.Log;

public final class CommonLog {
    public static CommonLog.Logger logger = null;
    public static boolean consoleEnabled = false;
    /**
     * The default 100 sits above every Android priority (ASSERT is 7), so until setLogLevel lowers
     * it, every method here returns 0 without logging.
     */
    private static int logLevel = 100;
    
    /**
     * Accepts only the six Android priorities or 100; any other value, such as 8, throws
     * IllegalArgumentException and leaves the level unchanged.
     */
    public static void setLogLevel(int level) {
        switch(level) {
            case Log.VERBOSE:
            case Log.DEBUG:
            case Log.INFO:
            case Log.WARN:
            case Log.ERROR:
            case Log.ASSERT:
            case 100:
            logLevel = level;
            break;
        default:
            throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + level);
        }
    }
    
    public static int getLogLevel() {
        return logLevel;
    }
    
    public static int verbose(String log, String msg) {
        // Passes when the level is DEBUG (3) or lower, for example VERBOSE (2); a null message is
        // dropped.
        if(msg != null && getLogLevel() <= Log.DEBUG) {
            if(logger != null) {
                logger.info("ElvavoCommonLog", msg);
            }

            if(consoleEnabled) {
                // The return value comes only from logcat; without console output the result is 0,
                // even when the logger received the message.
                return Log.d(log, msg);
            }
        }

        return 0;
    }

    public static int verboseWithThrowable(String log, String msg, Throwable tr) {
        // Either a message or a throwable is enough to pass this check.
        if((msg != null || tr != null) && getLogLevel() <= Log.DEBUG) {
            if(logger != null) {
                logger.debugWithThrowable("ElvavoCommonLog", msg, tr);
            }

            if(consoleEnabled) {
                return Log.d(log, msg, tr);
            }
        }

        return 0;
    }

    public static int info(String log, String msg) {
        if(msg != null && getLogLevel() <= Log.INFO) {
            if(logger != null) {
                logger.info("ElvavoCommonLog", msg);
            }

            if(consoleEnabled) {
                return Log.i(log, msg);
            }
        }

        return 0;
    }

    public static int warn(String log, String msg) {
        if(msg != null && getLogLevel() <= Log.WARN) {
            if(logger != null) {
                logger.debug("ElvavoCommonLog", msg);
            }

            if(consoleEnabled) {
                return Log.w(log, msg);
            }
        }

        return 0;
    }

    public static int warnWithThrowable(String log, String msg, Throwable tr) {
        if((msg != null || tr != null) && getLogLevel() <= Log.WARN) {
            if(logger != null) {
                logger.warnWithThrowable("ElvavoCommonLog", msg, tr);
            }

            if(consoleEnabled) {
                return Log.w(log, msg, tr);
            }
        }

        return 0;
    }

    public static int error(String log, String msg) {
        // ERROR is 6, so this passes at levels 2 through 6; at ASSERT (7) or 100 nothing is
        // logged.
        if(msg != null && getLogLevel() <= Log.ERROR) {
            if(logger != null) {
                logger.warn("ElvavoCommonLog", msg);
            }

            if(consoleEnabled) {
                return Log.e(log, msg);
            }
        }

        return 0;
    }

    public static int errorWithThrowable(String log, String msg, Throwable tr) {
        if((msg != null || tr != null) && getLogLevel() <= Log.ERROR) {
            if(logger != null) {
                logger.error("ElvavoCommonLog", msg, tr);
            }

            if(consoleEnabled) {
                return Log.e(log, msg, tr);
            }
        }

        return 0;
    }

    /**
     * These aliases have the same filtering and return value as verbose, info and error.
     */
    public static int verbose2(String log, String msg) {
        return verbose(log, msg);
    }

    public static int info2(String log, String msg) {
        return info(log, msg);
    }

    public static int error2(String log, String msg) {
        return error(log, msg);
    }

    /**
     * Pluggable sink whose int results are ignored: the static methods return logcat's value or 0.
     */
    public interface Logger {
        int error(String tag, String msg, Throwable tr);

        int info(String tag, String msg);

        int debug(String tag, String msg);

        int debugWithThrowable(String tag, String msg, Throwable tr);

        int warn(String tag, String msg);

        int warnWithThrowable(String tag, String msg, Throwable tr);
    }
}
