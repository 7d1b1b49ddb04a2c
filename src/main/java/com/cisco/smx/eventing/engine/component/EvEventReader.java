package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

/**
 * Event reader that pulls events through its input port.
 */
public abstract class EvEventReader<T> extends EvRunnableComponent<T> {
    
    /** A previously recorded event count. */
    public long oldCount = 0;
    
    /**
     * Lag time.
     */
    private int lag = 0;
    
    /**
     * The connected port.
     */
    private int connectedPort;
    
    /**
     * Optional filter component, so that the event reader can pull events from the filter.
     */
    private EvPullFilterComponent filterComponent = null;
    
    /**
     * Constraints that events must match.
     */
    private FieldConstraints constraints = null;
    
    /** An enumeration of the possible ports of this component. */
    public enum Port {
        /**
         * Ordinal 0 is used as the port index, so this must stay the first entry.
         */
        PORT_IN
    }
    
    /** The number of ports on this component. */
    public static int NUM_PORTS = 1;
    
    /**
     * Create a new event reader and start collecting statistical information on it.
     * @param name The name of the event reader.
     */
    public EvEventReader(String name) {
        super(name);
        // Second initStats call; the constructor chain has already run it once.
        initStats();
    }
    
    /**
     * Define the number of ports that this component will have.
     */
    @Override
    public void createPorts(int numports) {
        super.createPorts(numports);
        
        // numports must be at least 1, otherwise setting index 0 throws.
        ports.set(Port.PORT_IN.ordinal(), new EvPort<T>(this, 
                Port.PORT_IN.ordinal(), "input port", 
                EvPort.Type.PULL, EvPort.Direction.IN));
    }
    
    /**
     * For the main loop of the event reader.
     */
    @Override
    public abstract void run();
    
    /**
     * Pull an event from the input port, sleeping briefly if none is available.
     * @return The next event, or null if none was available.
     * @throws InterruptedException
     */
    protected T getEvent() throws InterruptedException {
        T retVal = ports.get(Port.PORT_IN.ordinal()).pull();
        if (retVal == null) {
            // Back-off so a run loop polling an empty source does not spin the CPU.
            Thread.sleep(10);
        }
        return retVal;
    }
    
    /**
     * Get the number of events that have been read by this event reader.
     * @return The total number of events that have been read.
     */
    public long getEvCount() {
        return compStats.getEventCountIn();
    }
    
    /**
     * Set the event reader lag. Values that are not positive set it to 0.
     * @param lag The lag.
     */
    public void setLag(int lag) {
        // Negative and zero values both clamp to 0.
        if (lag > 0) {
            this.lag = lag;
        }
        else {
            this.lag = 0;
        }
    }
    
    /**
     * Get the current lag setting.
     * @return The current lag setting.
     */
    public int getLag() { 
        return lag;
    }
    
    /** 
     * Set the connected port.
     * @param sbPortNumber The number of the port to connect to.
     */
    public void setConnectedPort(int sbPortNumber) {
        connectedPort = sbPortNumber;
    }
    
    /**
     * Get the connected port.
     * @return The number of the connected port.
     */
    public int getConnectedPort() {
        return connectedPort;
    }
    
    /**
     * Get the filter constraints.
     * @return The filter constraints.
     */
    public FieldConstraints getConstraints() {
        return constraints;
    }
    
    /**
     * Set the filter constraints.
     * @param constraints The constraints to set.
     */
    public void setConstraints(FieldConstraints constraints) {
        this.constraints = constraints;
    }
    
    /**
     * Check if the the event reader constraints are satisfied with a given query record.
     * @param queryRecord The query record to test against.
     * @return <code>true</code> if the query record is satisfied, <code>false</code> otherwise.
     */
    public boolean matchesConstraints(QueryRecord queryRecord) {
        // A null constraint set matches every record.
        return constraints == null || constraints.match(queryRecord);        
    }
    
    /**
     * Get the attached filter component.
     * @return The attached filter component, or <code>null</code> if there is none.
     */
    public EvPullFilterComponent getFilterComponent() {
        return filterComponent;
    }

    /**
     * Attach a filter component to filter incoming events.
     * @param filterComponent The filter component to use.
     */
    public void setFilterComponent(EvPullFilterComponent filterComponent) {
        this.filterComponent = filterComponent;
    }
}
