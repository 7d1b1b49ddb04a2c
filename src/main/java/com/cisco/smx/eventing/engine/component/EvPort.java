package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.engine.stats.EvStatistics;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Represents a port on an event engine component. 
 * Events can be communicated between components using and taking events.
 */
public class EvPort<T> {

    private EvComponent<T> owner;
    private int port_num;
    private Type type;
    private Direction direction;
    private String description;

    /**
     * Copy-on-write so connections can change while other threads iterate or push.
     */
    private CopyOnWriteArrayList<EvPort<T>> connections;

    /**
     * The type of port it is. If it is a push port, the component will be
     * expected to push events out of the port to another port. If it is a pull
     * port, the component will need to handle pulling events from this ports for another port.
     */
    public enum Type { PUSH, PULL };
    
    /**
     * The direction of the port. IN or OUT. IN ports will be able to take in events
     * from another port. Out ports push events to other ports.
     */
    public enum Direction { IN, OUT };

    /**
     * Leaves owner null; push, pull and their error paths dereference owner and need setOwner
     * first.
     */
    public EvPort(int port_num, String description, Type type, Direction direction)
    {
        this.port_num=port_num;
        this.type=type;
        this.direction=direction;
        this.description=description;

        connections= new CopyOnWriteArrayList<EvPort<T>>();
    }
    
    public EvPort(EvComponent<T> owner, int port_num, String description, Type type, Direction direction)
    {
        this(port_num, description, type, direction);
        this.owner=owner;
    }

    /**
     * Connect two ports to each other.
     * @param source The source port.
     * @param dest The destination port; it must have the other direction and the same type.
     * @return null means successful connection, otherwise, returns a string description of the error
     */
    public static<T> String connectPorts(EvPort<T> source, EvPort<T> dest) {
        // Null means success; any other value is the reason the connection was refused.
        String res=null;

        // if either port is null, don't connect
        if (source==null || dest ==null) {
            res="cannot connect null ports";
            return res;
        }

        // if ports are already connected, error
        if (source.isConnectedTo(dest) || dest.isConnectedTo(source)) {
            res="ports are already connected";
            return res;
        }

        // ports cannot have the same direction
        if (source.getDirection()==dest.getDirection()) {
            res="ports cannot have the same direction";
            return res;
        }

        // ports must have the same type
        if (source.getType()!=dest.getType()) {
            res="ports cannot have different types";
            return res;
        }

        // if the source port is already connected to another port, error (one to many connections must be explicit)
        if (source.getNumConnectedPorts()>0 && source.getType()==Type.PUSH) {
            // A PUSH source may have only one connection, matching push() which only sends to
            // connections.get(0).
            res="output push ports can only be connected to a single port";
            return res;
        }

        // don't allow multiple connections on pull ports... for our case
        if (dest.getNumConnectedPorts()>0 && dest.getType()==Type.PULL) {
            // A PULL destination may have only one connection, matching pull() which only reads
            // from connections.get(0).
            res="input pull ports can only be connected to a single port";
            return res;
        }

        // Links are stored on both sides because handlePush requires the receiving port to have at
        // least one connection.
        source.addPort(dest);
        dest.addPort(source);

        return res;
    }

    /**
     * Disconnect to ports that are connected. 
     * @param source The source port. 
     * @param dest The dest port.
     */
    public static<T> void disconnectPorts(EvPort<T> source, EvPort<T> dest)
    {
        // Removing a link that does not exist leaves both lists unchanged.
        source.removePort(dest);
        dest.removePort(source);
    }


    /**
     * Pushes an event to the connected port. If the event is not accepted,
     * returns false.
     */
    public boolean push(T event) throws InterruptedException
    {
        // Unconnected ports are reported and return false rather than throwing, unlike tryPush.
        if (0 == connections.size())
        {
            owner.error("Tried to push event out a port that is not connected " + port_num + "(" +
                    getDescription() + ")");
            return false;
        }
        if (type == Type.PUSH && direction == Direction.OUT)
        {
            EvPort<T> connected_port = connections.get(0);
            // Counted as out before the receiver accepts it, so a rejected push still raises the
            // out-count.
            owner.compStats.setEventCountOut(EvStatistics.Op.ADD, 1);
            return connected_port.handlePush(event);
        }
        else
        {
            owner.error("Tried to push event out an invalid port " + port_num);
            return false;
        }
    }

    public boolean tryPush(T event, long timeout, TimeUnit unit) throws InterruptedException
    {
        if (0 == connections.size())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Tried to push event out a port that is not connected ");
            sb.append(port_num);
            sb.append(" (" + getDescription() + ")");
            owner.error(sb.toString());
            // Unlike push, tryPush signals misuse with UnsupportedOperationException instead of
            // returning false.
            throw new UnsupportedOperationException(sb.toString());
        }
        if (type == Type.PUSH && direction == Direction.OUT)
        {
            EvPort<T> connected_port = connections.get(0);
            owner.compStats.setEventCountOut(EvStatistics.Op.ADD, 1);
            return connected_port.handleTryPush(event, timeout, unit);
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Tried to push event out an invalid port ");
            sb.append(port_num);
            owner.error(sb.toString());
            throw new UnsupportedOperationException(sb.toString());
        }
    }

    /**
     * Handles a pushed event from another port.
     * @param event
     * @return False if the event cannot be pushed into the event engine at this point.
     */
    public boolean handlePush(T event) throws InterruptedException
    {
        // Only a connected PUSH IN port accepts pushes; the in-count rises before the owner may
        // reject the event.
        if (type == Type.PUSH && direction == Direction.IN && connections.size() >= 1)
        {
            owner.compStats.setEventCountIn(EvStatistics.Op.ADD, 1);
            return owner.takeEvent(event, port_num);
        }
        else
        {
            owner.error("Event pushed to invalid port " + port_num
                + " type: " + type + " direction: " + direction + " con: " + connections.size());
            return false;
        }
    }

    public boolean handleTryPush(T event, long timeout, TimeUnit unit) throws InterruptedException
    {
        if (type == Type.PUSH && direction == Direction.IN && connections.size() >= 1)
        {
            owner.compStats.setEventCountIn(EvStatistics.Op.ADD, 1);
            return owner.takeEvent(event, port_num, timeout, unit);
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Event pushed to invalid port ");
            sb.append(port_num);
            sb.append(" type: ");
            sb.append(type);
            sb.append(" direction: ");
            sb.append(direction);
            sb.append(" connections: ");
            sb.append(connections.size());
            owner.error(sb.toString());
            throw new UnsupportedOperationException(sb.toString());
        }
    }

    /**
     * Pull the next event from the connected port.
     * Returns null if no event is available or if the port is not connected.
     */
    public T pull() throws InterruptedException
    {
        // Only a PULL IN port may pull; the in-count rises only when an event arrives, not on
        // null.
        if (type == Type.PULL && direction == Direction.IN)
        {
            if (connections.size() > 0) {
                EvPort<T> connected_port = connections.get(0);
                T event=connected_port.handlePull();
                
                if (event==null) return null;
                owner.compStats.setEventCountIn(EvStatistics.Op.ADD, 1);
                return event;
            }
            else {
                return null;
            }
        }

        // Reached only for a port of the wrong type or direction, not for an empty source.
        owner.error("Pulling event on invalid port " + port_num);
        return null;
    }

    /**
     * Handles a pull request on the port.
     * This function will be called by the port who is trying to pull from this port.
     *
     * @throws InterruptedException
     * @return The event given by the owner, or null if there is none.
     */
    public T handlePull() throws InterruptedException
    {
        // Called on the PULL OUT side; a null from the owner is passed back without counting.
        if (type == Type.PULL && direction == Direction.OUT)
        {
            T event = owner.giveEvent(port_num);
            if (event==null) return null;
            owner.compStats.setEventCountOut(EvStatistics.Op.ADD, 1);
            return event;
        }
        else
        {
            owner.error("Received pull request on invalid port " + port_num);
            return null;
        }
    }

    protected void addPort(EvPort<T> other_port)
    {
        // No duplicate check here; connectPorts is what prevents double links.
        connections.add(other_port);
    }

    public void removePort(EvPort<T> port)
    {
        connections.remove(port);
    }

    public Type getType()
    {
        return type;
    }

    public Direction getDirection()
    {
        return direction;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        description=desc;
    }

    public EvComponent<T> getOwner() {
        return owner;
    }

    public void setOwner(EvComponent<T> m_owner) {
        owner=m_owner;
    }

    public EvPort<T> getConnectedPort(int index)
    {
        // Negative indexes are not guarded and throw from get.
        if (index < connections.size())
        {
            return connections.get(index);
        }
        else
        {
            return null;
        }
    }

    public int getNumConnectedPorts() {
        return connections.size();
    }

    public int getPortNumber() {
        return port_num;
    }

    public boolean isConnectedTo(EvPort<T> port) {
        return connections.contains(port);
    }

    /**
     * Returns an unmodifiable view of the connections
     * @return
     */
    public List<EvPort<T>> getConnections() {
        return Collections.unmodifiableList(connections);
    }

    /**
     * Replaces the connections with a copy of the given list
     * @param t
     */
    public void setConnections(List<EvPort<T>> t) {
        connections=new CopyOnWriteArrayList<EvPort<T>>(t);
    }
}
