/*
 * Declares the single callback each engine startup variant runs when the system starts.
 */
package com.cisco.sensor.event.engine;

public interface EventEngineStartupIf {
		
	public void onSystemStartup();

}
