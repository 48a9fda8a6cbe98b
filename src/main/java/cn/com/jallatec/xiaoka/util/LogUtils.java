/*
 * Wraps Android logging so every level is gated on the log-enabled flag from AppConfig, and passes
 * exception traces on to ErrorReporter. error and logException both route into logError, which
 * builds the text with formatMessage, prints it to Logcat in pieces and reports it when an
 * exception was supplied. info logs under the base tag with "i" appended.
 */
package cn.com.jallatec.xiaoka.util;

import android.util.Log;

import cn.com.jallatec.xiaoka.callback.AppConfig;

public class LogUtils {
	public static String logTag = "yika";
	
	public static void debug(String message) {
		if (AppConfig.getInstance().getAppInfo().isLogEnabled()) {
			Log.d(logTag, message);
		}
	}
	
	public static void info(String message) {
		if (AppConfig.getInstance().getAppInfo().isLogEnabled()) {
			Log.i(logTag+"i", message);
		}
	}
	
	public static void error(String message) {
		if (AppConfig.getInstance().getAppInfo().isLogEnabled()) {
			logError(message, null);
		}
	}
	
	public static void logException(Exception e) {
		if (AppConfig.getInstance().getAppInfo().isLogEnabled()) {
			logError(null, e);
		}
	}
	
	
	public static void logError(String tag, Exception exception) {
		String lineEnd = formatMessage(tag, exception);
		if (AppConfig.getInstance().getAppInfo().isLogEnabled()) {
			// Logcat truncates long lines, so print in chunks of 4000 characters
			while (lineEnd.length() > 4000) {    
							String logContent = lineEnd.substring(0, 4000);  
				Log.e(logTag, logContent);    
				// A 9000-character message prints as 4000, then 4000, then the remaining 1000 at
				// the final Log.e below.
				lineEnd = lineEnd.substring(4000);    
			}   
			Log.e(logTag, lineEnd);    
		}
		// Reporting sits outside the enabled check, so direct callers of logError still report
		// when logging is off. error passes no exception and so never reports; reported text is
		// capped at 500 characters plus "...".
		if (exception != null && lineEnd != null) {
			String exceptionMessage = lineEnd;
			exceptionMessage = exceptionMessage.length() > 500 ? exceptionMessage.substring(0, 500) + "..." : exceptionMessage;
			ErrorReporter.report(exceptionMessage);
		}
	}
	
	/**
	 * The tag is prepended with no separator, then the exception's toString and one "at" line per
	 * stack frame; an empty tag with a null exception yields an empty string.
	 */
	public static String formatMessage(String tag, Exception e) {
		StringBuilder builder = new StringBuilder();
		if (StringUtil.isNotEmpty(tag)) {
			builder.append(tag);
		}
		if (e != null) {
			StackTraceElement[] stackTraceElements = e.getStackTrace();
			builder.append(e.toString()).append("\n");
			for (int i = 0; i < stackTraceElements.length; i++) {
				builder.append("at ");
				builder.append(stackTraceElements[i].toString());
				builder.append("\n");
			}
		}
		return builder.toString();
	}
}
