package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.engine.stats.EvStatisticsProvider;
import com.cisco.smx.eventing.event.QueryRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract system definition for SMX. A service would need to extend this
 * class. Accordingly an instance too. Components are named, with the name serving
 * as the key.
 *
 * Ideally, a service will create a list of components, add them to the system,
 * and start the runnable ones, if any.
 */
public abstract class EvSystem implements EvStatisticsProvider { 

    /** 
     * The class String 
     */
    private static final String clazz = EvSystem.class.getName();
    /**
     * The logger calls below pass the class name as the message and the text as an argument, so
     * with SLF4J the text only shows where the pattern has placeholders.
     */
    private static Logger logger = LoggerFactory.getLogger(EvSystem.class);
    /**
     * Name of the system belong to
     */
    private String m_EvSysName;

    private String eventServerDisplayName = "Event Server";
    /**
     * All the components belonging to this system, based on name as the key
     */
    protected ConcurrentHashMap<String, EvComponent<? extends QueryRecord>> m_components;

    /**
     * The ThreadGroup to which all runnable components belong to
     */
    protected ThreadGroup m_componentThreadGroup;
    
    /**
     * Guarded by synchronizing on the map itself in every accessor, since a plain HashMap is not
     * thread-safe.
     */
    private Map<String, Object> configObjectMap = new HashMap<String, Object>();

    /**
     * The thread group takes the system name at construction; a later setEvSysName does not rename
     * it.
     */
    public EvSystem(String name) {
        m_EvSysName = name;
        m_components = new ConcurrentHashMap<String, EvComponent<? extends QueryRecord>>();
        m_componentThreadGroup = new ThreadGroup(m_EvSysName);
    }

    /**
     * Get configuration object for the given name
     * @param name -- name of the configuration object 
     * @return configuration object
     */
    public Object getConfigObject(String name) {
        synchronized (configObjectMap) {
        	return configObjectMap.get(name);
        }
    }
    
    /**
     * Add configuration object for the given name. It will faile on null or empty name or null configObject.
     * @param name
     * @param configObject
     * @return reference of the configObject 
     */
    public Object putConfigObject(String name, Object configObject) {
    	if (configObject == null) {
    		throw new IllegalArgumentException("configObject is null");
    	}
    	if (name == null || name.isEmpty()) {
    		throw new IllegalArgumentException(name == null ? "name is null" : "name is empty string");
    	}
        synchronized (configObjectMap) {
        	// Replaces any object already under the name and returns the previous one, or null if
        	// none was stored.
        	return configObjectMap.put(name, configObject);
        }
    }
    
    /**
     * Set whole map content to configObjectMap in a batch way
     * @param objMap
     */
    public void setConfigObjectMap(Map<String, Object> objMap) {
        synchronized (configObjectMap) {
        	// Merges into the existing entries rather than replacing the map, so names absent from
        	// objMap keep their old objects.
        	configObjectMap.putAll(objMap);
        }
    }

    /**
     * Get the system name
     * @return
     */
    public String getEvSysName() {
        return m_EvSysName;
    }

    /**
     * Set the system name
     * @param name
     */
    public void setEvSysName(String name) {
        m_EvSysName = name;
    }
    
    public String getEventServerDisplayName() {
		return eventServerDisplayName;
	}

	public void setEventServerDisplayName(String eventServerDisplayName) {
		this.eventServerDisplayName = eventServerDisplayName;
	}

	/**
     * Return the named {@link EvComponent}
     * @param name
     * @return null, if no such component exists
     */
    public EvComponent<? extends QueryRecord> getComponent(String name) {
        if (null == name) {
            return null;
        }
        return m_components.get(name);
    }

    /**
     * Looks up by the enum's custom name from toString(), not by its constant name, so it matches
     * components registered under that string.
     */
    public EvComponent<? extends QueryRecord> getComponent(EvSystemComponent compName) {
        if (null == compName) {
            return null;
        }
        return m_components.get(compName.toString());
    }
    
    /**
     * Add a component to a system. A system cannot have multiple {@link EvComponent}
     * with the same name. Assuming that the {@link EvComponent#getName()} returns a
     * globally unique name across all systems.
     * @param comp
     * @return old component if already present, null otherwise
     */
    public EvComponent<? extends QueryRecord>  addComponent(EvComponent<? extends QueryRecord>  comp) {
        // Null components and nameless components are ignored and return null, the same result as
        // a successful first insert.
        if (null == comp) {
            return null;
        }
        if (comp.getName() == null) {
            return null;
        }
        // putIfAbsent keeps the existing component on a duplicate name; the new one is not stored
        // and the old one is returned.
        return m_components.putIfAbsent(comp.getName(), comp);
    }

    /**
     * Remove a component from the list of components of this system, by name
     * @param name
     * @return null, if no such component exists, non-null instance otherwise
     */
    public EvComponent<? extends QueryRecord> removeComponent(String name) {
        if (null == name) {
            return null;
        }
        EvComponent<? extends QueryRecord> retValue = m_components.remove(name);
        return retValue;
    }

    /**
     * Remove a component from the list of components of this system if one with the
     * same name
     * @param comp
     * @return True, if a component is removed
     */
    public boolean removeComponent(EvComponent<? extends QueryRecord> comp) {
        // Only removes the entry if it maps to this same component, so a different component under
        // the same name stays.
        String key = comp.getName();
        if (null == key) {
            return false;
        }
        return m_components.remove(comp.getName(), comp);
    }

    /**
     * Return an unmodifiable reference to the map of components
     * @return
     */
    public Map<String, EvComponent<? extends QueryRecord>> getComponents() {
        // A read-only view, not a copy; it reflects later adds and removes on the current map.
        return Collections.unmodifiableMap(m_components);
    }

    /**
     * Set the list of components to this instance, <b>doesn't start any components</b>
     * @param components
     */
    public void setComponents(Map<String, EvComponent<? extends QueryRecord>> components) {
        // Copies the given map, so later changes to the caller's map do not affect this system;
        // running component threads are not touched.
        m_components = new ConcurrentHashMap<String, EvComponent<? extends QueryRecord>>(components);
    }

    /**
     * Look at the components of this system and start the runnable one in the
     * "sequence" order.
     */
    public void startRunnableComponents() {

        // Keyed by sequence; runnable components sharing a sequence are kept together and all
        // started, in the order seen.
        SortedMap<Integer, List<EvRunnableComponent<? extends QueryRecord>>> sorted = runnableComponentsBySequence(1);

        // start them now in the sorted order
        for ( List<EvRunnableComponent<? extends QueryRecord>> group : sorted.values() ) {
          for ( EvRunnableComponent<? extends QueryRecord> rc : group ) {
            logger.debug(clazz, "Starting ", rc.getName(), null);
            // Each thread joins the system's thread group so stopRunnableComponents can interrupt
            // them all at once.
            new Thread(m_componentThreadGroup,rc, rc.getName()).start();
          }
        }
    }

    /**
     * Stop the current set of runnable components. Will make use of the sequence
     * values of the component to shutdown them in <b>reverse order of sequence</b>.
     */
    public void stopRunnableComponents() {
        // Negating the sequence makes the ascending TreeMap iterate from highest to lowest
        // sequence, e.g. 1, 2, 3 become -3, -2, -1, stopping 3 first. Components sharing a
        // sequence are kept together, as in startRunnableComponents.
        SortedMap<Integer, List<EvRunnableComponent<? extends QueryRecord>>> sorted = runnableComponentsBySequence(-1);

        // ask them to stop in the reverse order of sequence, ask them to stop
        for ( List<EvRunnableComponent<? extends QueryRecord>> group : sorted.values() ) {
          for ( EvRunnableComponent<? extends QueryRecord> rc : group ) {
            // The stop flag is set on every component before any interrupt, so threads woken from
            // blocking calls see they should exit.
            rc.setStop();
            logger.debug(clazz,"Asked to stop ", rc.getName(), null);
          }
        }

        // interrupt the threads, based on the name of the thread group
        try {
            // Interrupts every thread in the group, including ones started by other means that
            // joined it.
            m_componentThreadGroup.interrupt();
        } catch (Exception ex) {
            logger.warn(clazz, "While trying to interrupt component threads", ex);
        }
    }

    /**
     * The runnable components grouped by their sequence times the given sign, in ascending order.
     */
    private SortedMap<Integer, List<EvRunnableComponent<? extends QueryRecord>>> runnableComponentsBySequence(int sign) {
        SortedMap<Integer, List<EvRunnableComponent<? extends QueryRecord>>> sorted =
            new TreeMap<Integer, List<EvRunnableComponent<? extends QueryRecord>>>();

        for ( EvComponent<? extends QueryRecord> c : getComponents().values() ) {
            logger.debug(clazz, "Component is: " + c);

            if ( c instanceof EvRunnableComponent ) {
                logger.debug(clazz,"Runnable Component is: " + c);
                sorted.computeIfAbsent(sign * ((EvRunnableComponent<?>)c).getSequence(),
                        seq -> new ArrayList<EvRunnableComponent<? extends QueryRecord>>())
                    .add((EvRunnableComponent<? extends QueryRecord>)c);
            }
        }
        return sorted;
    }

	public Map<String, Long> getProgressIndicators() {
        // Sized to the component count with load factor 1.0 so the map need not grow even if every
        // component reports progress.
        Map<String, Long> result = new HashMap<String, Long>(m_components.size(), 1.0f);
        for ( EvComponent<? extends QueryRecord>  c : m_components.values() ) {
            if (c.supportsProgressMonitoring()) {
                result.put(c.getName(), c.getProgressIndicator());
            }
        }
        return result;
	}


}
