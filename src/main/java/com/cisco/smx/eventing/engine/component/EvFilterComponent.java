package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.filter.criteria.EventCriteria;

/**
 * EvFilterComponent represents a component that filters events against an event criteria.
 */
public class EvFilterComponent extends EvEPSComponent<Event> {

    /**
     * The event criteria.
     */
    EventCriteria criteria;

    /**
     * The input port of the filter component.
     */
    public static int PORT_INPUT = 0;

    /**
     * The output port of the filter component.
     */
    public static int PORT_OUTPUT = 1;

    /**
     * The drop count of the component.
     */
    long dropCount = 0;

    /**
     * Constructor of the EvFilterComponent.
     * @param name The name of the filter component.
     * @param criteria The filter criteria to apply.
     */
    public EvFilterComponent(String name, EventCriteria criteria) {
        super(name);
        this.criteria = criteria;
        // Creates two null slots; subclasses fill PORT_INPUT and PORT_OUTPUT with the port type
        // they need.
        createPorts(2);
        // initStats runs again here, adding another set of component statistics to the container.
        initStats();
    }

    /**
     * Method to initiate the stats.
     */
    @Override
    public void initStats() {
        super.initStats();
    }

    /**
     * Method to update the stats.
     * @param updateTime
     */
    @Override
    public void updateStats(long updateTime) {
        // SET rather than ADD because dropCount is already a running total.
        compStats.setEventDropCount(EvStatistics.Op.SET, dropCount);
        compStats.setLastUpdateTime(updateTime);
    }

}
