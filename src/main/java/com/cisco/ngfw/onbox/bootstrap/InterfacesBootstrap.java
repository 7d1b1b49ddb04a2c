/*
 * Platform hooks around interface bootstrap; only the post hook may throw
 * NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

public abstract class InterfacesBootstrap {
	
	public abstract void preBootstrap(boolean deltaBootstrap);
	public abstract void postBootstrap(boolean deltaBootstrap) throws NGFWApplicationException;
}
