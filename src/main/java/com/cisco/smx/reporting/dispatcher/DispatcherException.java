/*
 * Base ServletException for refused dispatcher requests, with nested subclasses that build the
 * message from the rejected value.
 */
package com.cisco.smx.reporting.dispatcher;

import javax.servlet.ServletException;

/**
 * A request a dispatcher refuses after it has sent the error response.
 */
public class DispatcherException extends ServletException {

	private static final long serialVersionUID = 1L;

	public DispatcherException(String message) {
		super(message);
	}

	public static class InvalidReportTypeException extends DispatcherException {
		private static final long serialVersionUID = 1L;

		public InvalidReportTypeException(String reportType) {
			// For example, report_type "foo" gives the message "Unknown report_type foo".
			super("Unknown report_type " + reportType);
		}
	}

	public static class InvalidReportNameException extends DispatcherException {
		private static final long serialVersionUID = 1L;

		public InvalidReportNameException(String reportName) {
			super("Unknown report_name " + reportName);
		}
	}

	public static class InvalidTimeException extends DispatcherException {
		private static final long serialVersionUID = 1L;

		public InvalidTimeException(String param, String value) {
			// The message names the parameter and its raw value, for example "Invalid time
			// ts=abc".
			super("Invalid time " + param + "=" + value);
		}
	}
}
