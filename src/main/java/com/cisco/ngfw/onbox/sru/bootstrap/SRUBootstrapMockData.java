package com.cisco.ngfw.onbox.sru.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.sru.service.SRUUnpacker;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Replaces the normal bootstrap with a single fresh-install unpack for local runs: like the normal
 * bootstrap, only a full bootstrap installs, and the settings and cleanup steps are never run.
 */
public class SRUBootstrapMockData extends SRUBootstrap {

	private static Logger logger = LoggerFactory.getLogger(SRUBootstrapMockData.class);
	
	@Autowired
	SRUUnpacker sruUnpack;
	@Override
	@Transactional
	public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
		if (deltaBootstrap) {
			return;
		}
		logger.info("Creating mock policies and rules for local bootstrap");
		// A null package is passed; choosing what to unpack in that case is left to SRUUnpacker.
		sruUnpack.unpackSRUPackage(null, SRUUpdateType.FRESH_INSTALL);
	}
}
