/*
 * Sets up file logging on external storage and prunes old log files. configureLogback makes a
 * per-package root folder and a named sub folder, resets the logback context and attaches a
 * size-triggered rolling file appender to the root logger. cleanupOldLogs runs on its own thread
 * over the whole root folder, sub folders included, and deletes the oldest files until the total
 * is under the cap. Both use the static folder name, which whichever of them runs first derives
 * from the package name.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class LogbackConfigurator {

	private static final String TAG = LogbackConfigurator.class.getSimpleName();
	// Maximum total size of the log files, in MB
    private static final long LOG_FOLDER_MAX = 500;

	/**
	 * Once set, this is kept for the life of the process, so both methods resolve the same root
	 * folder.
	 */
	private static String logFolderName = null;

	/**
	 * Define a rolling policy to save logs in a file on external storage.
	 * @param context application context.
	 * @param logFileName name of the sub folder holding the log files.
	 * @return {@code true} if configured logback successfully, otherwise {@code false}.
	 */
	public boolean configureLogback(Context context, String logFileName) {
		
		// get external storage information
		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageAvailable = true;
		} else {
			Log.e(TAG, "<configureLogback> Cannot find SD card!");
		}
		// Without mounted storage nothing changes: logback keeps its current setup and false is
		// returned.
		if (!externalStorageAvailable)
			return false;

		// get log file path on external storage
		if (TextUtils.isEmpty(logFolderName)) {
			logFolderName = "M800SDK-log-" + context.getPackageName();
		}
		File logFolder = new File(Environment.getExternalStorageDirectory(), logFolderName);
		if (!logFolder.exists()) {
			// mkdir makes one level only, so the root folder has to be created before the sub
			// folder, and a failure is only logged.
			boolean result = logFolder.mkdir();
			Log.i(TAG, "<configureLogback> Create log folder: " + logFolder.getAbsolutePath() + ", result is " + result);
		}

		// Here logFileName names the sub folder, and the same variable is reused below for the
		// file name.
		logFolder = new File(logFolder, logFileName);
		if (!logFolder.exists()){
			boolean result = logFolder.mkdir();
			Log.i(TAG, "<configureLogback> Create log folder: " + logFolder.getAbsolutePath() + ", result is " + result);
			result = logFolder.setLastModified(System.currentTimeMillis());
			Log.i(TAG, "<configureLogback> Set log folder LastModified: " + logFolder.getAbsolutePath() + " " + logFolder.lastModified() + ", result is " + result);
		}

		// The active file is named from Date.toString at call time, so each configuration starts a
		// new file instead of appending to the last one.
		String strDate = new Date().toString();
		logFileName = strDate + ".txt";
		File logFile = new File(logFolder, logFileName);
		Log.i(TAG, "<configureLogback> Log file name: " + logFileName);

		// Use slf4j logger factory to get the logger context and reset it.
		LoggerContext logContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// reset drops the appenders from any earlier configuration, so calling this again does not
		// stack a second file appender on root.
		logContext.reset();

		/* Define a rolling to save logs in a file on external storage.
		 * FixedWindowRollingPolicy means: log will be rolled to 10 files maximum.
		 * When log files number larger than 10, it will delete the oldest one.
		 */
		RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
		rollingFileAppender.setAppend(true);
		rollingFileAppender.setContext(logContext);
		rollingFileAppender.setFile(logFile.getAbsolutePath());

		rollingFileAppender.setPrudent(false);
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(logContext);
		String layout = "%d{dd MMM yyyy;HH:mm:ss.SSS} [%thread] %msg%n";
		encoder.setPattern(layout);
		encoder.start();

		rollingFileAppender.setEncoder(encoder);

		FixedWindowRollingPolicy fixedWinRollingPolicy = new FixedWindowRollingPolicy();
		fixedWinRollingPolicy.setContext(logContext);
		// Once the active file passes the 30 MB trigger, it is renamed to app_log.1.txt, earlier
		// rolled files shift up one index and the one at index 10 is dropped, so a sub folder
		// keeps at most ten rolled files.
		fixedWinRollingPolicy.setFileNamePattern(new File(logFolder, "app_log.%i.txt").getAbsolutePath());
		fixedWinRollingPolicy.setMinIndex(1);
		fixedWinRollingPolicy.setMaxIndex(10);
		fixedWinRollingPolicy.setParent(rollingFileAppender);

		SizeBasedTriggeringPolicy<ILoggingEvent> sizeBasedTrigPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		sizeBasedTrigPolicy.setContext(logContext);
		sizeBasedTrigPolicy.setMaxFileSize(FileSize.valueOf(String.valueOf(30) + "MB"));

		rollingFileAppender.setRollingPolicy(fixedWinRollingPolicy);
		rollingFileAppender.setTriggeringPolicy(sizeBasedTrigPolicy);

        /* attach the rolling file appender to the (slf4j) logger.
		 * Now, it attach to the root (parent of all loggers)
		 */
		Logger slf4jLogger = (Logger) LoggerFactory.getLogger("ROOT");
		slf4jLogger.addAppender(rollingFileAppender);

		/* Call start() methods to activate the log file appender and policies
		 * after they are configured.
		 */
		sizeBasedTrigPolicy.start();
		fixedWinRollingPolicy.start();
		rollingFileAppender.start();

		return true;
	}

	private static List<File> getLogFiles(Context context) {
		if (TextUtils.isEmpty(logFolderName) && (context != null)) {
			logFolderName = "M800SDK-log-" + context.getPackageName();
		}

		File folder = new File(Environment.getExternalStorageDirectory(), logFolderName);
		// The whole root folder is listed, so cleanup weighs the logs of every sub folder
		// together.
		return listFilesRecursively(folder);
	}

	private static List<File> listFilesRecursively(File folder) {
		List<File> files = new ArrayList<>();
		if ((folder != null && folder.exists()) && folder.isDirectory()) {
			File[] listOfFiles = folder.listFiles();
			// listFiles gives null on an I/O error, and that folder then adds no files.
			if (listOfFiles != null) {
				for (File file : listOfFiles) {
					if (file.isDirectory()) {
						files.addAll(listFilesRecursively(file));
					} else if (file.isFile()) {
						files.add(file);
					}
				}
			}
		}
		return files;
	}

	public static void cleanupOldLogs(final Context context) {
		// Sizes, dates and deletions are handled off the caller's thread, and the method returns
		// at once and reports nothing back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<File> logFiles = getLogFiles(context);
				if (logFiles.size() > 2) {
					Hashtable<String, Bundle> fileInfo = new Hashtable<>();
					long totalLength = 0;
					for (File logFile : logFiles) {
						long length = logFile.length();
						Bundle bundle = new Bundle();
						bundle.putLong("length", length);
						fileInfo.put(logFile.getAbsolutePath(), bundle);
						totalLength += length;
					}

					// The total is rounded to whole MB before comparing: 500.4 MB rounds to 500
					// and is kept, while 500.6 MB rounds to 501 and starts deletion.
					double totalMB = Math.round((double)totalLength / 1024 / 1024);
					if (totalMB > LOG_FOLDER_MAX) {

						for (File logFile : logFiles) {
							// Dates are read once into the cache so the sort compares fixed
							// values, and LastModifiedComparator reads only this cache.
							long lastModified = logFile.lastModified();
							Bundle bundle = fileInfo.get(logFile.getAbsolutePath());
							bundle.putLong("lastModified", lastModified);
						}
						// Oldest files first
						Collections.sort(logFiles, new LastModifiedComparator(fileInfo));

						while (totalMB > LOG_FOLDER_MAX && logFiles.size() > 2) {
							// The oldest file leaves the list whether or not delete succeeds, so
							// the loop always ends. Only a successful delete lowers the total, and
							// the last two files in the list are never touched.
							File logFile = logFiles.remove(0);
							long length = fileInfo.get(logFile.getAbsolutePath()).getLong("length");
							boolean result = logFile.delete();
							Log.d(TAG, "log file, " + logFile.getAbsolutePath() + " (" + formatFileSize(length) + ") deletion: " + result);
							if (result) {
								totalLength -= length;
								totalMB = Math.round((double) totalLength / 1024 / 1024);
							}
						}
					}
				}
			}
		}).start();

	}

	private static class LastModifiedComparator implements Comparator<File> {

		private Hashtable<String, Bundle> lastModifiedMap;

		@Override
		public int compare(File lhs, File rhs) {
			return compareByLastModified(lhs, rhs);
		}

		public LastModifiedComparator(Hashtable<String, Bundle> map) {
			lastModifiedMap = map;
		}

		public int compareByLastModified(File lhs, File rhs) {
			// Ascending cached modification time puts the oldest file first.
			Long lastModified1 = lastModifiedMap.get(lhs.getAbsolutePath()).getLong("lastModified");
			Long lastModified2 = lastModifiedMap.get(rhs.getAbsolutePath()).getLong("lastModified");
			return lastModified1.compareTo(lastModified2);
		}
	}

	private static String formatFileSize(long value) {
		if (value < 1024) return value + " B";
		// z counts the whole powers of 1024 in value: 1536 gives z = 1 and prints 1.5 KB, and
		// 5242880 gives z = 2 and prints 5.0 MB, with the decimal mark of the default locale.
		int z = (int) (Math.log(value) / Math.log(1024));
		return String.format(Locale.getDefault(), "%.1f %sB", (double)value / (1L << (z*10)), "KMGTPE".charAt(z-1));
	}
}
