package com.cisco.smx.eventing.engine.component;

import java.util.concurrent.TimeUnit;

/**
 * Interface for components that can give and take events.
 */
public interface EvDataHandler<T> {
    
    /**
     * Gives an event out of the given port.
     */
    public T giveEvent(int port_number) throws InterruptedException;

    /**
     * Gives an event out of the given port, waiting at most the given timeout.
     */
    public T giveEvent(int port_number, long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * Takes an event in on the given port. Returns true if the event was
     * successfully taken.
     */
    public boolean takeEvent(T data, int port_number)
            throws InterruptedException;

    /**
     * Takes an event in on the given port, waiting at most the given timeout.
     * Returns true if the event was successfully taken.
     */
    public boolean takeEvent(T data, int port_number, long timeout, TimeUnit unit)
            throws InterruptedException;
}
