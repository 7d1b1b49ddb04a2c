/*
 * Implements both interface bootstrap hooks as empty no-ops that ignore the delta flag.
 */
package com.cisco.ngfw.onbox.bootstrap;

public class InterfacesBootstrapOnASAPlatform extends InterfacesBootstrap {	
	@Override
	public void preBootstrap(boolean deltaBootstrap) {		
		
	}	
	
	@Override
	public void postBootstrap(boolean deltaBootstrap) {	
		
	}
}
