/*
 * Holds the fixed list of HPM fields that HPMEventTask reads on every timer tick.
 */
package com.cisco.sensor.reporting.hpm;

import java.util.List;

public class HPMEventEngine {

    private final List<HPMEventField> evFields;

    public HPMEventEngine(List<HPMEventField> evFields) {
        this.evFields = evFields;
    }

    public List<HPMEventField> getEventFields() {
        return evFields;
    }

}
