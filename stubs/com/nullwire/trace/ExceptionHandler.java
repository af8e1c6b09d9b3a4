// Stand-in for the crash reporter com.nullwire.trace.ExceptionHandler: writes each uncaught
// exception's stack trace to a file in the app's files dir and hands it on to the previous
// handler. It sends nothing anywhere; the url is unused.
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionHandler {

	public static void register(Context context, String url) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Each activity start registers again; one writer is enough.
		if (previous instanceof TraceWriter)
			return;
		Thread.setDefaultUncaughtExceptionHandler(new TraceWriter(context.getFilesDir(), previous));
	}

	static class TraceWriter implements Thread.UncaughtExceptionHandler {
		private final File dir;
		private final Thread.UncaughtExceptionHandler previous;

		TraceWriter(File dir, Thread.UncaughtExceptionHandler previous) {
			this.dir = dir;
			this.previous = previous;
		}

		public void uncaughtException(Thread thread, Throwable e) {
			File file = new File(dir, System.currentTimeMillis() + ".stacktrace");
			try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
				e.printStackTrace(out);
			} catch (IOException ignored) {
				// The trace is lost, the exception still goes on below.
			}
			if (previous != null)
				previous.uncaughtException(thread, e);
		}
	}
}
