/*
 * Checked exception carrying only a message; thrown when report rows cannot be shaped into a
 * chart.
 */
package com.cisco.smx.ui.report;

public class ReportDataQueryException extends Exception {

	public ReportDataQueryException(String message) {
		super(message);
	}
}
