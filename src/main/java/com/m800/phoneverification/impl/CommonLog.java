/*
 * Static logging front end that filters messages by one process-wide level, then passes each
 * message to an optional listener and, while logToAndroid is true, to android.util.Log. The level,
 * the listener and the Android switch are shared static state, so changing any of them affects
 * every caller at once. Messages from error() are prefixed with the thread id and the caller's
 * class, method and line.
 */
package com.m800.phoneverification.impl;

import android.util.Log;

public class CommonLog {
  /**
   * -1 means no level was set, which makes getLogLevel fall back to its default.
   */
  private static int logLevel = -1;

  public static boolean logToAndroid = true;
  public static LogListener logListener = null;

  public static final boolean DEBUG_ENABLED = Boolean.parseBoolean("true");

  /**
   * Accepts only the android.util.Log priority constants or 100. Because 100 is above ERROR,
   * setting it makes every method here return 0 without logging.
   */
  public static void setLogLevel(int newLogLevel) {
    switch (newLogLevel) {
      case Log.VERBOSE:
      case Log.DEBUG:
      case Log.INFO:
      case Log.WARN:
      case Log.ERROR:
      case Log.ASSERT:
      case 100:
        CommonLog.logLevel = newLogLevel;
        return;
      default:
        throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + newLogLevel);
    }
  }

  /**
   * With no explicit level, DEBUG_ENABLED (parsed as true) gives VERBOSE, so all messages pass.
   */
  public static int getLogLevel() {
    if (logLevel == -1) {
      return DEBUG_ENABLED ? Log.VERBOSE : 100;
    }

    return logLevel;
  }


  /**
   * Writes "<tid>[Class.method line]". trace[3] is the code that called error(): frame 0 is this
   * method, 1 is buildMessage and 2 is error.
   */
  private static void appendCallerInfo(final StringBuilder returnBuilder) {
    StackTraceElement trace[] = new Throwable().getStackTrace();

    returnBuilder.append('<');
    returnBuilder.append(android.os.Process.myTid());
    returnBuilder.append(">");
    returnBuilder.append('[');
    if (trace != null && trace.length >= 4) {
      try {
        // lastIndexOf gives -1 for a class with no package, so the +1 start copies the whole name.
        final int packageNameEnd = trace[3].getClassName().lastIndexOf('.');
        returnBuilder.append(trace[3].getClassName(), packageNameEnd + 1, trace[3].getClassName().length());
      } catch (final IndexOutOfBoundsException e) {
        // It should not happen, but if happened, ignore it.
      }
      final String methodName = trace[3].getMethodName();
      final int lineNumber = trace[3].getLineNumber();
      returnBuilder.append('.').append(methodName).append(' ').append(lineNumber);
    }
    returnBuilder.append(']');
  }

  private static String buildMessage(final String msg) {
    final StringBuilder buffer = new StringBuilder();
    appendCallerInfo(buffer);
    buffer.append(msg);
    return buffer.toString();
  }

  public static int debug(final String tag, final String msg) {
    // Higher numbers mean more severe, so with the level at INFO (4) a debug call (3) is dropped.
    if (msg == null || getLogLevel() > Log.DEBUG) {
      return 0;
    }

    if (logListener != null) {
      // The listener always gets the fixed "ElvavoCommonLog" tag, not the caller's tag.
      logListener.write("ElvavoCommonLog", msg);
    }

    return logToAndroid ? android.util.Log.d(tag, msg) : 0;
  }

  public static int info(final String tag, final String msg) {
    if (msg == null || getLogLevel() > Log.INFO) {
      return 0;
    }

    if (logListener != null) {
      logListener.write("ElvavoCommonLog", msg);
    }

    return logToAndroid ? android.util.Log.i(tag, msg) : 0;
  }

  public static int error(final String msg) {
    if (msg == null || getLogLevel() > Log.ERROR) {
      return 0;
    }

    if (logListener != null) {
      // buildMessage runs twice, once for the listener and once for Android, and each call walks
      // the stack again.
      logListener.writeError("ElvavoCommonLog", buildMessage(msg));
    }

    return logToAndroid ? android.util.Log.e("ElvavoCommonLog", buildMessage(msg)) : 0;
  }

  public static int errorTagged(final String tag, final String msg) {
    if (msg == null || getLogLevel() > Log.ERROR) {
      return 0;
    }

    if (logListener != null) {
      // Unlike error(), the listener gets the bare message with no caller prefix.
      logListener.writeError("ElvavoCommonLog", msg);
    }

    return logToAndroid ? android.util.Log.e(tag, msg) : 0;
  }

  public static int errorWithThrowable(final String tag, final String msg, final Throwable tr) {
    // Logs when either the message or the throwable is present; only both being null skips it.
    if (msg == null && tr == null) {
      return 0;
    }

    if (getLogLevel() > Log.ERROR) {
      return 0;
    }

    if (logListener != null) {
      logListener.writeWithThrowable("ElvavoCommonLog", msg, tr);
    }

    return logToAndroid ? android.util.Log.e(tag, msg, tr) : 0;
  }

  public static interface LogListener {
    public int write(String tag, String msg);

    public int writeWithThrowable(String tag, String msg, Throwable tr);

    public int writeError(String tag, String message);
  }
}
