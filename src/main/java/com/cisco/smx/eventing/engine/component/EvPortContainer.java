package com.cisco.smx.eventing.engine.component;

import java.util.List;

/**
 * To be implemented by any class that will keep a list of ports.
 */
public interface EvPortContainer<T> {
    /**
     * Returns the port associated to the given index.
     * @param port_index The index of the port.
     * @return The port associated to the given index.
     */
    public EvPort<T> getPort(int port_index);
    
    /**
     * Returns the number of ports for the container.
     * @return The number of ports for the container.
     */
    public int getNumPorts();
    
    /**
     * Creates a given number of ports for the container.
     * @param num_ports The number of ports to create for the container.
     */
    public void createPorts(int num_ports);

    /**
     * @return the ports
     */
    public List<EvPort<T>> getPorts();

    /**
     * @param ports the ports to set
     */
    public void setPorts(List<EvPort<T>> ports);
}
