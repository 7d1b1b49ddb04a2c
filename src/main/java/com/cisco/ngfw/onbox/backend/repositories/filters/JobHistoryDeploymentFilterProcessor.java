/*
 * Uses the inherited status-only job history filtering unchanged, as its own processor type.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

public class JobHistoryDeploymentFilterProcessor extends JobHistoryEntityFilterProcessor {
}
