/*
 * Loads an event type catalog into the SystemEventHandler singleton, then builds an event for
 * producer EVENTSERVER with id 1 and checks that its severity is WARNING.
 */
package com.cisco.smx.systemevent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.smx.eventing.event.EvSeverity;
import global_enums.GlobalEnums.EventProducerId;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** A system event gets the severity of its type's catalogued level. */
class SystemEventHandlerTest {

    @Test
    void eventOfAWarnTypeGetsWarningSeverity() throws Exception {
        SystemEventHandler handler = SystemEventHandler.getInstance();
        // The catalog files must be set before initialize() reads them.
        handler.setCatalogFiles(Collections.singletonList("catalog/HPMEventTypeCatalog.xml"));
        handler.initialize();
        assertEquals(EvSeverity.WARNING, handler.buildEvent(EventProducerId.EVENTSERVER, 1, null).getSeverity());
    }
}
