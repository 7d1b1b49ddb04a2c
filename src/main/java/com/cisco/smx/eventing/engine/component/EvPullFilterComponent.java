package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.filter.criteria.EventCriteria;

/**
 * PULL filter component.
 */
public class EvPullFilterComponent extends EvFilterComponent {

    /**
     * Constructor of the EvPullFilterComponent class.
     * @param name The name of the Pull filter component
     * @param criteria The filter criteria to apply for that filter.
     */
    public EvPullFilterComponent(String name, EventCriteria criteria) {
        super(name, criteria);
        // Replaces the placeholder slots from the parent constructor with PULL ports at the same
        // indexes.
        ports.set(PORT_INPUT, new EvPort<Event>(this, PORT_INPUT, name + " input port.",
                EvPort.Type.PULL, EvPort.Direction.IN));
        ports.set(PORT_OUTPUT, new EvPort<Event>(this, PORT_OUTPUT, name + " output port.",
                EvPort.Type.PULL, EvPort.Direction.OUT));
    }

    /**
     * Method to get the next matching event from the filter component.
     * @param port_number The port number; only the output port is valid.
     */
    @Override
    public Event giveEvent(int port_number) {
        EvPort<Event> inPort;
        Event event = null;

        if (port_number == PORT_OUTPUT) {
            try {
                boolean dropped = false;
                // Keeps pulling until an event matches or the input is empty, so one call may
                // consume many events.
                while (true) {
                    // The drop is counted at the top of the next pass, so a miss followed by an
                    // empty input is not counted.
                    if (dropped)
                        dropCount++;
                    dropped = false;

                    inPort = ports.get(PORT_INPUT);
                    event = inPort.pull();

                    if (event == null)
                        return null;

                    // Filter it
                    if (criteria.matches(event))
                        break;
                    else
                        dropped = true;
                }
                return event;
            }
            catch (InterruptedException ex) {
                // An interrupt is turned into a null return, and the thread's interrupt status is
                // not restored.
                error("Ev pull request Interrupted.");
                return null;
            }
        }
        else {
            error("Attempted to pull in event on invalid port #" + port_number);
        }
        return event;
    }
}
