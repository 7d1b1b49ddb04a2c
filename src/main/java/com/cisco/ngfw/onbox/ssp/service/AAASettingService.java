/*
 * Reads and writes the chassis RADIUS endpoint (dn sys/radius) through a Retrofit repo and keeps
 * the chassis login realm in step with it. replaceObjects pushes the RADIUS JSON and then inspects
 * its provider list. When no providers are left, the default login becomes local and the PJB
 * backend is asked to resync users; otherwise the default login becomes RADIUS. The merge-level
 * and other-keys queries are unsupported here and throw.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.ssp.models.AAAAuthRealm;
import com.cisco.ngfw.onbox.ssp.models.AAARadiusEp;
import com.cisco.ngfw.onbox.ssp.models.enums.AAAAuthRealmType;
import com.cisco.ngfw.onbox.ssp.repos.AAASettingRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AAASettingService extends BaseService<AAASetting, AAARadiusEp>{
	
	@Autowired
	RetrofitUtils retrofitUtils;
	
	@Autowired
	PJBCommunicator pjbCommunicator;
	
	private AAASettingRepo getAAASettingRepo() {
		// Uses ngfwJsonConverter, which is set only after initializeAAASettingService has run; a
		// repo built before that gets null.
		return retrofitUtils.getRetrofit(AAASettingRepo.class, AAASetting.class, ngfwJsonConverter, true);
	}
	
	@PostConstruct
	public void initializeAAASettingService() {
		createConverterFactory(AAASetting.class, AAARadiusEp.class);
	}

	@Override
	protected AAASetting getObjectImpl() throws IOException {
		return retrofitUtils.execute(getAAASettingRepo().getObject()).body();
	}

	@Override
	protected AAARadiusEp getSSPObjectFromChassisImpl() throws IOException {
		return retrofitUtils.execute(getAAASettingRepo().getSSPObjectFromChassis()).body();
	}
	
	@Override
	protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
		return retrofitUtils.execute(getAAASettingRepo().getJsonNodeFromChassis()).body();
	}

	@Override
	public String getDnOfSSPObject() {
		return "sys/radius";
	}
	
	@Override
	public Integer getSSPConfigMergeLevel() {
		// Every call throws VAL.invalidUsage naming the method and class, so tree-merging callers
		// must not use this service.
		throw new ApplicationException("VAL.invalidUsage", new String[] {"getSSPConfigMergeLevel", this.getClass().getSimpleName()});
	}

	@Override
	public String getSSPOtherKeysToReplace() {
		throw new ApplicationException("VAL.invalidUsage", new String[] {"getSSPOtherKeysToReplace", this.getClass().getSimpleName()});
	}


	@Override
	public void replaceObjects(String jsonConfiguration) {
		try {
			// A null or empty configuration sends nothing and leaves the auth realm as it is.
			if (jsonConfiguration!=null && !jsonConfiguration.isEmpty()) {
				// Pushed before the realm is touched, so an exception from the push leaves this
				// method before writeAuthRealm runs.
				apiService.replaceObjects(jsonConfiguration);
				final JsonNode aaaRadiusEpJsonNode = sspObjectMapper.readTree(jsonConfiguration);
				// Reads the first aaaRadiusEp entry's aaaRadiusProvider; any value other than an
				// empty array, such as a non-empty array, selects RADIUS below.
				final JsonNode aaaRadiusProviderArray = aaaRadiusEpJsonNode.get("aaaRadiusEp").get(0).get("aaaRadiusProvider");
				// no RADIUS providers left: fall back to local login and resync users
				if (aaaRadiusProviderArray.isArray() && aaaRadiusProviderArray.size() == 0)  {
					writeAuthRealm(AAAAuthRealmType.LOCAL);
					pjbCommunicator.post("SF::UMPD::Plugins::PlatformSettings::AuthConfig::syncLDAPUsers", "");
				} else {
					writeAuthRealm(AAAAuthRealmType.RADIUS);
				}
			}
		} catch(PerlSyncException | IOException ex) {
			// Parse failures and PerlSyncException are both logged and surface to the caller as
			// VAL.SSPServerUnavailable.
			logger.error("Unable to update AAAAuthRealm; failed to sync AAASetting: " + ex.getMessage());
			throw new ApplicationException("VAL.SSPServerUnavailable", new String[0]);
		}
	}
	
	public void writeAuthRealm(AAAAuthRealmType authRealmType) {
		try {
	
			// Any value other than RADIUS, including null, gives the lowercased LOCAL name, so the
			// realm falls back to local login.
			final String defLogin = AAAAuthRealmType.RADIUS.equals(authRealmType) ? AAAAuthRealmType.RADIUS.toString().toLowerCase() : AAAAuthRealmType.LOCAL.toString().toLowerCase();
			
			AAAAuthRealm aaaAuthRealm = new AAAAuthRealm();
			AAAAuthRealm.AAAAuthRealmConfig aaaAuthRealmConfigRadius = new AAAAuthRealm.AAAAuthRealmConfig();
			aaaAuthRealmConfigRadius.setDefLogin(defLogin);
			// Exactly one realm config entry is sent, and defLogin is the only field set on it.
			aaaAuthRealm.setAaaAuthRealm(Arrays.asList(aaaAuthRealmConfigRadius));
			
			String newAaaAuthRealm = sspObjectMapper.writeValueAsString(aaaAuthRealm);
			logger.info(String.format("New AAAAuthRealm configuration on SSP generated from SSH AAASetting: %s", newAaaAuthRealm));
			// ApplicationException is unchecked, so a failed push passes through the IOException
			// catch below to the caller.
			apiService.replaceObjects(newAaaAuthRealm);
		
		} catch(IOException ioe) {
			logger.error("Unable to serialize AAAAuthRealm object ", ioe);
			throw new ApplicationException("VAL.SSPServerUnavailable", new String[0]);
		}
	}

}
