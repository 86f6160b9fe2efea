package ru.talriria.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** java.util.logging handler that hands records on to logcat and, once asked, to a file */
public class Logcat extends Handler {
	private static Handler sFileHandler = null;

	private final String mTag;

	private Logcat(String tag) {
		mTag = tag;
	}

	/** A logger whose records go to logcat under tag */
	public static Logger getLogger(String tag) {
		Logger logger = Logger.getLogger(tag);
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		logger.addHandler(new Logcat(tag));
		return logger;
	}

	/** Also writes the records of every logger from here on to a file on the sdcard */
	public static synchronized void logToFile() {
		if (sFileHandler != null) {
			return;
		}
		String name = StaticApplication.getContext().getPackageName() + ".log";
		try {
			sFileHandler = new FileHandler(new File(Paths.getSdcardDir(), name).getPath(), true);
			sFileHandler.setFormatter(new SimpleFormatter());
		} catch (IOException e) {
			Log.e("Logcat", "No log file " + name + ": " + e);
		}
	}

	@Override
	public void publish(LogRecord record) {
		int level = record.getLevel().intValue();
		int priority = (level >= Level.SEVERE.intValue()) ? Log.ERROR
				: (level >= Level.WARNING.intValue()) ? Log.WARN
				: (level >= Level.INFO.intValue()) ? Log.INFO : Log.DEBUG;
		Log.println(priority, mTag, record.getMessage());
		// FileHandler flushes each record itself.
		Handler file = sFileHandler;
		if (file != null) {
			file.publish(record);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
