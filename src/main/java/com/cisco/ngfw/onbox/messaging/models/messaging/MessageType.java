/*
 * Lists the two message type constants, FDM_DEVICE_CONFIG and USER_OBJECT_SYNC.
 */
package com.cisco.ngfw.onbox.messaging.models.messaging;

public enum MessageType {
    FDM_DEVICE_CONFIG,
    USER_OBJECT_SYNC
}
