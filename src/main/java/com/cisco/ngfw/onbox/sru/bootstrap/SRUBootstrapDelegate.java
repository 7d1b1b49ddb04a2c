/*
 * Bootstrap step declared as requiring SnortVersionBootstrap and optionally
 * RestoreSystemPermissionsBootstrap; it passes the deltaBootstrap flag unchanged to whichever
 * SRUBootstrap the active profile provides, production or mock.
 */
package com.cisco.ngfw.onbox.sru.bootstrap;

import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "SRUBootstrapDelegate", description = "Installing Intrusion Rule updates",
		requires = "SnortVersionBootstrap", optionallyRequires = "RestoreSystemPermissionsBootstrap",
		timeUnit = 45)
public class SRUBootstrapDelegate extends EntityBootstrap {

	@Autowired
	private SRUBootstrap sruBootstrap;
	
	@Override
	public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
		sruBootstrap.bootstrapEntities(deltaBootstrap);
	}
}
