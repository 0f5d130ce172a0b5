/*
 * Formats each log call into one timestamped line on the caller's thread and queues it together
 * with the path of its log file. A daemon thread started in the static block takes the queued
 * lines in order and appends each one to its file. The _pending counter goes up when a line is
 * queued and down once the writer has handled it, which is what isPendingWrites reports. The
 * thread-name flag and the debug level are plain static fields, read each time a line is
 * formatted.
 */
package com.dallelor.logger;

import com.dallelor.system.Application;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes log lines to the application's log file, logs/AppName.log in the janos.home folder
 * (logs/JanosLib.log before an application name is set). A background thread does the writing, so
 * callers never wait on the file; isPendingWrites tells whether lines still wait.
 */
public class FileLogger {
	/**
	 * Each entry is a pair: the log file path, then the whole line with its line separator. The
	 * file is fixed when the line is queued, so a line logged before AppName is set still goes to
	 * JanosLib.log, even if it is written later.
	 */
	private static final BlockingQueue<String[]> _lines = new LinkedBlockingQueue<>();
	/**
	 * Counts lines that are queued or being written; it only returns to zero after the writer's
	 * finally block has run for every line.
	 */
	private static final AtomicInteger _pending = new AtomicInteger();
	private static boolean _includeThreadName = true;
	/** Debug lines are written only while the level is above 0. */
	private static int _debugLevel = 0;

	static {
		// The writer is the only consumer of _lines, so lines reach their files in the order they
		// were logged.
		Thread writer = new Thread(FileLogger::writeLines, "FileLogger");
		// As a daemon, the writer never keeps the JVM alive; lines still queued when the JVM exits
		// are not written, and isPendingWrites lets a caller wait for them first.
		writer.setDaemon(true);
		writer.start();
	}

	public static void vital(String msg) {
		log("VITAL", null, msg, null);
	}

	public static void info(String msg) {
		log("INFO", null, msg, null);
	}

	public static void info(String tag, String msg) {
		log("INFO", tag, msg, null);
	}

	public static void error(String msg) {
		log("ERROR", null, msg, null);
	}

	public static void error(String msg, Throwable ex) {
		log("ERROR", null, msg, ex);
	}

	public static void error(String tag, String msg, Throwable ex) {
		log("ERROR", tag, msg, ex);
	}

	public static void debug(String msg) {
		debug(null, msg);
	}

	public static void debug(String tag, String msg) {
		// A level of 0 or below drops debug lines before any formatting is done.
		if (_debugLevel > 0) {
			log("DEBUG", tag, msg, null);
		}
	}

	public static void setIncludeThreadName(boolean includeThreadName) {
		_includeThreadName = includeThreadName;
	}

	public static void setDebugLevel(int debugLevel) {
		_debugLevel = debugLevel;
	}

	public static boolean isPendingWrites() {
		return _pending.get() > 0;
	}

	private static void log(String level, String tag, String msg, Throwable ex) {
		// A SimpleDateFormat holds mutable state, so each call makes its own instead of sharing
		// one across the calling threads. The parts that follow are each separated by one space:
		// level, [thread], tag:, message, trace.
		StringBuilder sb = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		sb.append(' ').append(level);
		if (_includeThreadName) {
			sb.append(" [").append(Thread.currentThread().getName()).append(']');
		}
		if (tag != null) {
			sb.append(' ').append(tag).append(':');
		}
		if (msg != null) {
			sb.append(' ').append(msg);
		}
		if (ex != null) {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			// The trim removes the trace's trailing line break; the trace still spans several
			// lines of the file.
			sb.append(' ').append(trace.toString().trim());
		}
		Object appName = Application.getProperty("AppName");
		// Without the janos.home property, logs go under a relative "janos" folder.
		String file = Paths.get(System.getProperty("janos.home", "janos"), "logs", (appName == null ? "JanosLib" : appName) + ".log").toString();
		// The counter is raised before the line is added, so isPendingWrites never reads zero
		// while a line sits in the queue.
		_pending.incrementAndGet();
		_lines.add(new String[] { file, sb.append(System.lineSeparator()).toString() });
	}

	private static void writeLines() {
		while (true) {
			String[] line;
			try {
				// Blocks until a line arrives. An interrupt is ignored and the loop continues, so
				// the writer never ends.
				line = _lines.take();
			} catch (InterruptedException ex) {
				continue;
			}
			try {
				Path file = Paths.get(line[0]);
				// Recreating the folders on every line means a logs folder deleted between writes
				// is made again.
				Files.createDirectories(file.getParent());
				// Opens, appends and closes the file for each line; CREATE starts a missing file.
				Files.write(file, line[1].getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (Exception ex) {
				// A line that cannot be written goes to standard error instead and is not retried.
				System.err.println("Unable to write the log: " + ex + ": " + line[1]);
			} finally {
				_pending.decrementAndGet();
			}
		}
	}
}
