/*
 * Base for runnable components that produce Events on one output port, adding parser statistics
 * alongside the component and status statistics registered by its superclasses.
 */
package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.engine.stats.EvParserStatistics;
import com.cisco.smx.eventing.event.Event;

public abstract class EvParser extends EvRunnableComponent<Event>{

	protected EvParserStatistics parserStats;

	public enum Port { PORT_OUT };
	public int outputPortDescriptor = Port.PORT_OUT.ordinal();

	/**
	 * Define a new Event parser.
	 * @param name The name of the parser component.
	 */
	public EvParser(String name) {
		super(name);

		initStats();
	}

	@Override
	public void initStats() {
		super.initStats();

		parserStats = new EvParserStatistics();
		// super.initStats() creates statsContainer when it is null, so the container exists by
		// this point.
		statsContainer.addStatistics(parserStats);
	}

    public int getOutputPortDescriptor() {
        return outputPortDescriptor;
    }
}
