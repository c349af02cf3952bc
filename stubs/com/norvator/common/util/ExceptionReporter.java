/*
 * Stand-in for the crash reporter of the maker's common library, which no registry serves. As an
 * uncaught-exception handler it builds a report of the exception and its stack trace, hands it to
 * its ReportSender, then passes the exception on to the handler that was the default before it.
 */
package com.norvator.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final String prefix;
	private final ReportSender sender;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public ExceptionReporter(String prefix, ReportSender sender) {
		this.prefix = prefix;
		this.sender = sender;
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter report = new StringWriter();
		if (prefix != null) report.write(prefix + "\n");
		report.write("Thread: " + thread.getName() + "\n");
		ex.printStackTrace(new PrintWriter(report));
		sender.send(report.toString());
		if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
	}
}
