/*
 * Lifecycle states for a deployment record, persisted by their names.
 */
package com.cisco.deploy;

public enum Status
{
           PENDING, DOWNLOADING, DOWNLOADED, RESOLVING, READY, PROCESSING, DEPLOYED, FAILED, SKIPPED
}
