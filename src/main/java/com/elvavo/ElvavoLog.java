/*
 * Static logging front end that sends each message to an optional LogSink and, while enabled is
 * true, to android.util.Log. Every call is checked against one static level: a message goes out
 * only when the level is at or below that call's priority, so the starting level of 100 drops
 * everything. The one-argument overloads use the fixed tag and put the thread id and the caller's
 * class, method and line in front of the message. The two-argument overloads pass tag and message
 * through unchanged. The sink and Log are independent: the sink still gets messages while enabled
 * is false, and the return value is Log's result, or 0 when Log was not called.
 */
package com.elvavo;

import android.util.Log;

public final class ElvavoLog {

    /**
     * While false, android.util.Log is skipped and every logging method returns 0, even if the
     * message passed the level check.
     */
    public static boolean enabled = false;
    /**
     * When null, nothing is forwarded; any return value from the sink is ignored.
     */
    public static LogSink sink = null;

    /**
     * Tag used by every overload that takes no tag argument, including the ones that delegate with
     * a default tag.
     */
    private final static String DEFAULT_SINK_TAG = "CommonLog";

    // 100 means logging is switched off
    private static int level = 100;

    // Index 3 of the stack trace is the code that called the logging method.
    private static void appendCallerInfo(StringBuilder messageBuffer) {
        // Frame 0 is this method, 1 is formatMessage and 2 is the public logging method, so any
        // extra helper layer between them would move the real caller off index 3.
        StackTraceElement st[] = (new Throwable()).getStackTrace();

        messageBuffer.append("<").append(android.os.Process.myTid())
                .append(">");
        messageBuffer.append("[");
        // With fewer than four frames, only "[]" is written after the thread id.
        if (st != null && st.length >= 4) {
            try {
                String className = st[3].getClassName();
                // When the name has no dot, lastIndexOf gives -1 and the +1 keeps the whole name;
                // "a.b.Foo$Bar" becomes "Foo$Bar".
                messageBuffer.append(className.substring(className
                        .lastIndexOf('.') + 1, className.length()));
            } catch (IndexOutOfBoundsException e) {

            }
            String methodName = st[3].getMethodName();
            // StackTraceElement reports a negative number when no line information is available,
            // and that number is printed as is.
            int lineNumber = st[3].getLineNumber();

            messageBuffer.append(".").append(methodName).append(" ").append(
                    lineNumber);
        }
        messageBuffer.append("]");
    }

    /**
     * No separator is added, so the message starts directly after "]".
     */
    private static String formatMessage(String message) {
        StringBuilder messageBuffer = new StringBuilder();

        appendCallerInfo(messageBuffer);
        messageBuffer.append(message);

        return messageBuffer.toString();
    }

    /**
     * Second destination, fed from the same level check as Log; in the one-argument overloads it
     * receives the tag and the already-formatted text.
     */
    public interface LogSink {

        int verbose(String tag, String msg);

        int verboseWithThrowable(String tag, String msg, Throwable tr);

        int info3(String tag, String msg);

        int infoWithThrowable(String tag, String msg, Throwable tr);

        int debug(String tag, String msg);

        int debugWithThrowable(String tag, String msg, Throwable tr);

        int warn(String tag, String msg);

        int warnWithThrowable(String tag, String msg, Throwable tr);

        int error3(String tag, String msg);
    }

    // API related methods
    public static void setLogLevel(int desiredLevel) {
        // Only 100 and Log's six priorities, VERBOSE (2) to ASSERT (7), are accepted; any other
        // value throws and leaves the current level as it was. For example, after
        // setLogLevel(Log.WARN), warn, error and wtf calls go out, while verbose, info and debug
        // calls are dropped.
        switch (desiredLevel) {
            case 100:
            case Log.VERBOSE:
            case Log.DEBUG:
            case Log.INFO:
            case Log.WARN:
            case Log.ERROR:
            case Log.ASSERT:
                level = desiredLevel;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid log level passed to setLogLevel: "
                                + desiredLevel);
        }
    }

    public static int getLogLevel() {
        // A stored -1 is reported as 100, which means off.
        return level == -1 ? 100 : level;
    }

    public static int verbose(String msg) {
        int retValue = 0;

        // A null message suppresses the call entirely. This passes only when the level is VERBOSE,
        // the lowest priority.
        if (msg != null && ElvavoLog.getLogLevel() <= Log.VERBOSE) {
            if (sink != null) {
                // formatMessage is called once for the sink and once for Log. Both calls come from
                // this same method, so both walk the stack to the same caller frame.
                sink.verbose(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }

            if (ElvavoLog.enabled) {
                retValue = Log.v(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }
        }

        return retValue;
    }

    public static int verbose(String tag, String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.VERBOSE) {
            if (sink != null) {
                sink.verbose(tag, msg);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.v(tag, msg);
            }
        }

        return retValue;
    }

    public static int infoWithThrowable(String tag, String msg,
                                     Throwable tr) {
        int retValue = 0;

        // Throwable variants pass if either the message or the throwable is non-null, so a null
        // message with an exception is still logged.
        if ((msg != null || tr != null)
                && ElvavoLog.getLogLevel() <= Log.INFO) {
            if (sink != null) {
                sink.verboseWithThrowable(tag, msg, tr);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.i(tag, msg, tr);
            }
        }

        return retValue;
    }

    public static int info(String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.INFO) {
            if (sink != null) {
                sink.info3(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }

            if (ElvavoLog.enabled) {
                retValue = Log.i(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }
        }

        return retValue;
    }

    public static int info(String tag, String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.INFO) {
            if (sink != null) {
                sink.info3(tag, msg);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.i(tag, msg);
            }
        }

        return retValue;
    }

    public static int debugWithThrowable(String tag, String msg,
                                      Throwable tr) {
        int retValue = 0;

        if ((msg != null || tr != null)
                && ElvavoLog.getLogLevel() <= Log.DEBUG) {
            if (sink != null) {
                sink.infoWithThrowable(tag, msg, tr);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.d(tag, msg, tr);
            }
        }

        return retValue;
    }

    /**
     * Uses the default tag but, unlike the one-argument methods, adds no caller prefix.
     */
    public static int errorWithThrowable(String msg, Throwable tr) {
        return errorWithThrowable(DEFAULT_SINK_TAG, msg, tr);
    }

    public static int debug(String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.DEBUG) {
            if (sink != null) {
                sink.debug(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }

            if (ElvavoLog.enabled) {
                retValue = Log.d(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }
        }

        return retValue;
    }

    public static int debug(String tag, String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.DEBUG) {
            if (sink != null) {
                sink.debug(tag, msg);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.d(tag, msg);
            }
        }

        return retValue;
    }

    /**
     * Uses the default tag with no caller prefix, then applies the ASSERT-level check of the
     * three-argument form.
     */
    public static int wtfWithThrowable(String msg, Throwable tr) {
        return wtfWithThrowable(DEFAULT_SINK_TAG, msg, tr);
    }

    public static int warn(String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.WARN) {
            if (sink != null) {
                sink.warn(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }

            if (ElvavoLog.enabled) {
                retValue = Log.w(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }
        }

        return retValue;
    }

    public static int warn(String tag, String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.WARN) {
            if (sink != null) {
                sink.warn(tag, msg);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.w(tag, msg);
            }
        }

        return retValue;
    }

    public static int warnWithThrowable(String tag, String msg,
                                     Throwable tr) {
        int retValue = 0;

        if ((msg != null || tr != null)
                && ElvavoLog.getLogLevel() <= Log.WARN) {
            if (sink != null) {
                sink.debugWithThrowable(tag, msg, tr);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.w(tag, msg, tr);
            }
        }

        return retValue;
    }

    public static int error(String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.ERROR) {
            if (sink != null) {
                sink.error3(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }

            if (ElvavoLog.enabled) {
                retValue = Log.e(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }
        }

        return retValue;
    }

    public static int error(String tag, String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.ERROR) {
            if (sink != null) {
                sink.error3(tag, msg);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.e(tag, msg);
            }
        }

        return retValue;
    }

    public static int errorWithThrowable(String tag, String msg,
                                      Throwable tr) {
        int retValue = 0;

        if ((msg != null || tr != null)
                && ElvavoLog.getLogLevel() <= Log.ERROR) {
            if (sink != null) {
                sink.warnWithThrowable(tag, msg, tr);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.e(tag, msg, tr);
            }
        }

        return retValue;
    }

    public static int wtf(String msg) {
        int retValue = 0;

        // ASSERT is the highest priority, so this passes at every level except 100.
        if (msg != null && ElvavoLog.getLogLevel() <= Log.ASSERT) {
            if (sink != null) {
                sink.error3(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }

            if (ElvavoLog.enabled) {
                retValue = Log.wtf(DEFAULT_SINK_TAG,
                        ElvavoLog.formatMessage(msg));
            }
        }

        return retValue;
    }

    public static int wtf(String tag, String msg) {
        int retValue = 0;

        if (msg != null && ElvavoLog.getLogLevel() <= Log.ASSERT) {
            if (sink != null) {
                sink.error3(tag, msg);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.wtf(tag, msg);
            }
        }

        return retValue;
    }

    public static int wtfWithThrowable(String tag, String msg,
                                    Throwable tr) {
        int retValue = 0;

        if ((msg != null || tr != null)
                && ElvavoLog.getLogLevel() <= Log.ASSERT) {
            if (sink != null) {
                sink.warnWithThrowable(tag, msg, tr);
            }

            if (ElvavoLog.enabled) {
                retValue = Log.wtf(tag, msg, tr);
            }
        }

        return retValue;
    }

    /**
     * Checks the level only: this returns true even when enabled is false and no sink is set.
     */
    public static boolean isLoggable() {
        return getLogLevel() != 100;
    }
}
