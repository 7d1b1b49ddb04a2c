/*
 * Immutable pair of an event field id and the name of a getter on the value object whose result
 * fills that field.
 */
package com.cisco.smx.reporting.monitor.server.event;

/**
 * An event field of an HPM event type and the getter of the value object that fills it.
 */
public class HPMEvFieldMetaData {

    private final int evFieldId;
    private final String methodName;

    public HPMEvFieldMetaData(int evFieldId, String methodName) {
        this.evFieldId = evFieldId;
        this.methodName = methodName;
    }

    public int getEvFieldId() {
        return evFieldId;
    }

    public String getMethodName() {
        return methodName;
    }
}
