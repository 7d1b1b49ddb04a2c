package com.cisco.smx.eventing.engine.reports;

import com.cisco.smx.eventing.event.ReportRecordType;

/**
 * Provides lookup of report record types by name.
 * 
 *
 */
public interface ReportEngineManagerComponent {
	/**
	 * Return the "ReportRecordType" that has the given name
	 */
	ReportRecordType 		getReportRecordType(String name) ;
			
}
