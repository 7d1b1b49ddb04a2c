/*
 * The three import states a ConfigImportStatus can carry.
 */
package com.cisco.ngfw.onbox.messaging.models.pubsub;

public enum ImportStatus {
    STARTED,
    SUCCEEDED,
    FAILED
}
