/*
 * Stands in for the production bootstrap under the dev and cloudmgr profiles. It ignores
 * deltaBootstrap and skips all version and settings checks, only unpacking with a null package and
 * FRESH_INSTALL inside one transaction.
 */
package com.cisco.ngfw.onbox.sru.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.sru.service.SRUUnpacker;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * As a subclass it satisfies the SRUBootstrap field injected into SRUBootstrapDelegate when the
 * production bean is absent.
 */
@Component
@Profile({"dev", "cloudmgr"})

/**
 * Used with the "dev" and "cloudmgr" profiles, so that Ruleupdate objects can be initiated on start up.
 */
public class SRUBootstrapMockData extends SRUBootstrap {

	private static Logger logger = LoggerFactory.getLogger(SRUBootstrapMockData.class);

	@Autowired
	SRUUnpacker sruUnpack;

	@Override
	@Transactional
	public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
		logger.info("Creating mock policies and rules for local bootstrap");
		sruUnpack.unpackSRUPackage(null, SRUUpdateType.FRESH_INSTALL);
	}
}
