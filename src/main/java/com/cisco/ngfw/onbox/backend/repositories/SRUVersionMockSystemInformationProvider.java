/*
 * Under the dev, cloudmgr and test profiles, this replaces the production provider with a fixed
 * SRUVersion made of placeholder strings, so no configuration repository read is needed.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.SRUVersion;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({ "dev" , "cloudmgr", "test"})
public class SRUVersionMockSystemInformationProvider extends SRUVersionSystemInformationProvider {

	@Override
	public SRUVersion getEntityObject() {
		SRUVersion sruVersion = new SRUVersion();
		sruVersion.setSruVersion("sruversion");
		sruVersion.setLastSuccessSRUDate("2017-09-22 14:37:01Z");
		sruVersion.setSoMd5Checksum("sruchecksum");
		return sruVersion;
	}

}
