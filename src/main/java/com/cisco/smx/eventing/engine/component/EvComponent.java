package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.engine.stats.DefaultEvStatisticsContainer;
import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatisticsContainer;
import com.cisco.smx.eventing.engine.stats.EvStatisticsProvider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for engine components: owns the port list, basic statistics and no-op defaults for the push
 * and pull entry points.
 */
public abstract class EvComponent<T> implements EvDataHandler<T>,
        EvPortContainer<T>, EvStatisticsProvider {

    protected CopyOnWriteArrayList<EvPort<T>> ports;
    protected int num_ports;
    public String name;

	public EvComponentStatistics compStats;
	protected EvStatisticsContainer statsContainer;

	private final String _clazz = EvComponent.class.getName();

	private static Logger logger = LoggerFactory.getLogger(EvComponent.class);

    public EvComponent(String name) {
        this.name = name;

		// Runs before any subclass field initializers, so subclass overrides of initStats see
		// their own fields still unset; subclasses that call initStats again replace compStats
		// with a fresh instance.
		initStats();

    }

    @Override
    @SuppressWarnings("unchecked")
    public void createPorts(int num_ports) {
        this.num_ports = num_ports;
        // Every slot starts null; subclasses must fill each index with an EvPort before getPort or
        // the passthrough push loop touches it.
        ports = new CopyOnWriteArrayList<EvPort<T>>(new EvPort[num_ports]);
    }

    /**
     * This function should be overridden by all PULL components.
     *
     * @param port_index
     * @return
     */
    @Override
    public T giveEvent(int port_index) throws InterruptedException {
        // Pull entry point stub; returning null reads to callers the same as "no event available".
        logger.warn(_clazz, "For component ", name
                      , ", giveEvent was called but not overridden", null);
        return null;
    }

    @Override
    public T giveEvent(int port_index, long timeout, TimeUnit unit)
            throws InterruptedException {
        logger.warn(_clazz, "For component ", name
                      , ", giveEvent was called but not overridden", null);
        return null;
    }

    /**
     * This needs to be overridden by components implementing a push input.
     * @param data
     * @param port_number
     * @return
     */
    @Override
    public boolean takeEvent(T data, int port_number)
            throws InterruptedException {
        // Push entry point stub; returning false makes every push into a component that does not
        // override it count as rejected.
        logger.warn(_clazz,
                "For component ", name, ", takeEvent was called but not overridden", null);
        return false;
    }

    @Override
    public boolean takeEvent(T data, int port_number, long timeout,
            TimeUnit unit) throws InterruptedException {
        logger.warn(_clazz,
                "For component ", name, ", takeEvent was called but not overridden", null);
        return false;
    }

    /**
     * Returns the total number of ports, regardless of their type and
     * connection status.
     *
     * @return Total number of ports for the owner.
     */
    @Override
    public int getNumPorts() {
        return num_ports;
    }

    /**
     * Returns the port numbered "port_index". This function does not say
     * whether this port_index is connected.
     *
     * @param port_index
     * @return
     */
    @Override
    public EvPort<T> getPort(int port_index) {
        // Throws IndexOutOfBoundsException for an index outside 0..num_ports-1, and may return
        // null for a slot never filled.
        return ports.get(port_index);
    }

    public void error(String s) {
		logger.error(_clazz, "Component: "+this.name+" "+s);
    }

    public void setName(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns an unmodifiable view of the port list
     * @return
     */
    @Override
    public List<EvPort<T>> getPorts() {
        // Read-only view over the live list, so later set() calls on ports show through it.
        return Collections.unmodifiableList(ports);
    }

    /**
     * Replaces the ports with a copy of the given list
     * @param t
     */
    @Override
    public void setPorts(List<EvPort<T>> t) {
        // num_ports is re-derived from the copied list so the two never disagree after
        // replacement.
        ports = new CopyOnWriteArrayList<EvPort<T>>(t);
        num_ports = ports.size();
    }


	/**
	 * Initializes the statistics container, and adds the basic component statistics to it
	 */
	@Override
	public void initStats() {
		// Create the stats container
		if (statsContainer == null) {
			// Kept if already present, so repeated initStats calls from subclass constructors add
			// to one container rather than creating several.
			statsContainer = new DefaultEvStatisticsContainer();
		}

		// By default the stats provider has basic component statistics
		compStats = new EvComponentStatistics();
		// Each call adds a new EvComponentStatistics, so calling initStats more than once leaves
		// several in the container.
		statsContainer.addStatistics(compStats);
	}

	@Override
	public void resetStats() {
		statsContainer.resetStatistics();
	}

	@Override
	public void updateStats(long updateTime) {
		compStats.setLastUpdateTime(updateTime);
	}

	@Override
	public EvStatisticsContainer getStatistics() {
		return statsContainer;
	}

	/**
	 * Returns a statistics instance of the given type, or null if none found
	 * @param statsType
	 * @return
	 */
	@Override
	public EvStatistics getStatistics(Class<? extends EvStatistics> statsType) {
		return statsContainer.getStatistics(statsType);
	}

    public boolean supportsProgressMonitoring() {
        return false;
    }

    public long getProgressIndicator() {
		// Logged on every call; components that poll progress should check
		// supportsProgressMonitoring first.
		logger.warn(_clazz, "Component "+name+" (class "+getClass().getName()+") does not provide an override of the default implementation of getProgressIndicator");
        return 0;
    }
}
