/*
 * Single pub/sub message type; get maps the exact string "IMPORT_STATUS" to it and returns null
 * for any other string.
 */
package com.cisco.ngfw.onbox.messaging.models.pubsub;

public enum PubSubMessageType {
    IMPORT_STATUS;

    public static PubSubMessageType get(String messageType) {
        switch (messageType) {
            case "IMPORT_STATUS":
                return IMPORT_STATUS;
            default:
                return null;
        }
    }
}
