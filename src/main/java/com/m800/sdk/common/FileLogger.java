/*
 * Adapts two logging callback interfaces onto one slf4j logger, so SDK log lines reach whatever
 * appenders slf4j is configured with, such as the rolling file set up by LogbackConfigurator. Only
 * create builds instances, and it returns null when slf4j is absent, so callers must check for
 * null before registering the sink. Each sink method writes the tag and message under a one-letter
 * level prefix at slf4j debug level, and the other methods only forward to a sink method.
 */
package com.m800.sdk.common;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileLogger forwards the log output to an slf4j logger.
 */
class FileLogger implements com.m800.msme.api.CommonLog.Logger, com.elvavo.ElvavoLog.LogSink {
    /**
     * create always assigns this and the constructor is private, so no instance holds a null
     * logger.
     */
    private Logger logger;

    private FileLogger() {

    }

    public static FileLogger create() {
        FileLogger result = null;

        // Probing by name keeps a missing slf4j from failing inside LoggerFactory, and the caller
        // gets null instead.
        if (isClassAvailable("org.slf4j.LoggerFactory")) {
            result = new FileLogger();
            result.logger = LoggerFactory.getLogger(FileLogger.class);
        } else {
            Log.w( " D/%s:  %s", "Cannot initialize M800SDK file logger: 'org.slf4j.LoggerFactory' is not loaded.");
        }

        return result;
    }

    private static boolean isClassAvailable(String className) {
        boolean result = false;

        try {
            Class.forName(className);
            result = true;
        } catch (ClassNotFoundException ignore) {
            //Ignore exception as it mean no necessary logging related library is available
        }

        return result;
    }

    /////////////////////////////////////////////////////////////////
    //Log sink methods

    @Override
    public int verbose(String tag, String msg) {
        // Every level is written with logger.debug, so the letter in the text is the only level
        // visible in the output, and each sink method returns 0.
        logger.debug(String.format(" V/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int info3(String tag, String msg) {
        logger.debug(String.format(" I/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int verboseWithThrowable(String tag, String msg, Throwable tr) {
        // The output of Log.getStackTraceString follows the message on new lines.
        logger.debug(String.format(" I/%s:  %s", tag, msg + "\n" + Log.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int debug(String tag, String msg) {
        logger.debug(String.format(" D/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int infoWithThrowable(String tag, String msg, Throwable tr) {
        logger.debug(String.format(" D/%s:  %s", tag, msg + "\n" + Log.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int warn(String tag, String msg) {
        logger.debug(String.format(" W/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int debugWithThrowable(String tag, String msg, Throwable tr) {
        logger.debug(String.format(" W/%s:  %s", tag, msg + "\n" + Log.getStackTraceString(tr)));
        return 0;
    }

    @Override
    public int error3(String tag, String msg) {
        logger.debug(String.format(" E/%s:  %s", tag, msg));
        return 0;
    }

    @Override
    public int warnWithThrowable(String tag, String msg, Throwable tr) {
        logger.debug(String.format(" E/%s:  %s", tag, msg + "\n" + Log.getStackTraceString(tr)));
        return 0;
    }

    /////////////////////////////////////////////////////////////////
    //Methods delegating to the log sink methods

    @Override
    public int info(String tag, String msg) {
        // Each overload below returns whatever its sink method returns, which is always 0.
        return info3(tag, msg);
    }

    public int a(String tag, String msg, Throwable tr) {
        return verboseWithThrowable(tag, msg, tr);
    }

    public int a(String tag, String msg) {
        return warn(tag, msg);
    }

    public int b(String tag, String msg, Throwable tr) {
        return debugWithThrowable(tag, msg, tr);
    }

    public int b(String tag, String msg) {
        return error3(tag, msg);
    }

    @Override
    public int error(String tag, String msg, Throwable tr) {
        return warnWithThrowable(tag, msg, tr);
    }
}
