/*
 * Formats each log record as a line of timestamp, level, bracketed logger name and message,
 * followed by the stack trace of any attached throwable.
 */
package com.cisco.smx.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A default Formatter to format the log messages.
 */
public class DefaultFormatter extends Formatter {
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public String format(LogRecord record) {

		StringBuilder log = new StringBuilder();

		log.append(formatter.format(new Date(record.getMillis()))).append(": ");
		log.append(record.getLevel());
		log.append("[").append(record.getLoggerName()).append("]: ");
		// The raw message is used, so parameters are not substituted into it.
		log.append(record.getMessage());
		log.append("\n");

		if (record.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				// Printing into a StringWriter captures the whole trace, causes included, as text.
				record.getThrown().printStackTrace(pw);
				pw.close();
				log.append(sw.toString());
			} catch (Exception e) {
			}
		}
		return log.toString();
	}
}
