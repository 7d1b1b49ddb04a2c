package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.filter.criteria.EventCriteria;

/**
 * PUSH filter component.
 */
public class EvPushFilterComponent extends EvFilterComponent {

    /**
     * Constructor of the EvPushFilterComponent class.
     * @param name The name of the Push filter component
     * @param criteria The filter criteria to apply for that filter.
     */
    public EvPushFilterComponent(String name, EventCriteria criteria) {
        super(name, criteria);
        // Replaces the placeholder slots with PUSH ports; incoming pushes reach the inherited
        // takeEvent unless it is overridden.
        ports.set(PORT_INPUT, new EvPort<Event>(this, PORT_INPUT, name + " input port.",
                EvPort.Type.PUSH, EvPort.Direction.IN));
        ports.set(PORT_OUTPUT, new EvPort<Event>(this, PORT_OUTPUT, name + " output port.",
                EvPort.Type.PUSH, EvPort.Direction.OUT));
    }

}
