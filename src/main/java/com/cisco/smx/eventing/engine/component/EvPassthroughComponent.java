package com.cisco.smx.eventing.engine.component;

// A class that represents a set of components that would fit the following description
// -reads in an event from any port
// -processes that event by maybe changing its state or querying it
// -and then sends the event out 0, 1 or more other output ports.
public abstract class EvPassthroughComponent<T> extends EvComponent<T>
{
    public EvPassthroughComponent(String name) {
        super(name);
    }
    
    /**
     * Given an event, process it and update its state.
     * @param ev The event to process.
     */
    public abstract void processEvent(T ev);    

    @Override
    public boolean takeEvent(T data, int port_number) throws InterruptedException
    {
        // The event is processed once before fan-out, so every output port sees the same updated
        // object.
        processEvent(data);
        
        boolean success=true;

        // Pushes to every PUSH OUT port; a null slot from createPorts would throw here.
        for (EvPort<T> port : ports) {
            if (port.getType() == EvPort.Type.PUSH
                    && port.getDirection() == EvPort.Direction.OUT) {
                // A failure on one port does not stop delivery to the rest; the result is false if
                // any one failed.
                if (!port.push(data))
                    success=false;
            }
        }

        return success;
    }
}
