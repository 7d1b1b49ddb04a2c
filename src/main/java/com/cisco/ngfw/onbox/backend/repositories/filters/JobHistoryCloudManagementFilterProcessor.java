/*
 * Adds no behaviour, so cloud management job history is filtered exactly as
 * JobHistoryEntityFilterProcessor filters it.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

public class JobHistoryCloudManagementFilterProcessor extends
        JobHistoryEntityFilterProcessor {
}
