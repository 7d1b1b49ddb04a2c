/*
 * Reads the chassis DNS service object (dn sys/service/dns-svc) through a Retrofit DNSRepo in
 * three forms: as DeviceDNSSettings, as DNSSvc and as a raw JsonNode. The converter for these
 * types is created in the PostConstruct step, which must run before any repo call. Tree merges use
 * depth 1, and the other-keys query is unsupported and throws.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.ssp.models.DNSSvc;
import com.cisco.ngfw.onbox.ssp.repos.DNSRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceDNSSettingsService extends BaseService<DeviceDNSSettings, DNSSvc> {
	
	@Autowired
	RetrofitUtils retrofitUtils;

	private DNSRepo getDNSRepo() {
		return retrofitUtils.getRetrofit(DNSRepo.class, DeviceDNSSettings.class, ngfwJsonConverter, true);
	}
	
	@PostConstruct
	public void initializeDNSService() {
		// Sets ngfwJsonConverter, which getDNSRepo passes to each repo it builds; until this runs,
		// that argument is null.
		createConverterFactory(DeviceDNSSettings.class, DNSSvc.class);
	}

	@Override
	protected DeviceDNSSettings getObjectImpl() throws IOException {
		return retrofitUtils.execute(getDNSRepo().getObject()).body();
	}

	@Override
	protected DNSSvc getSSPObjectFromChassisImpl() throws IOException {
		return retrofitUtils.execute(getDNSRepo().getSSPObjectFromChassis()).body();
	}

	@Override
	public String getDnOfSSPObject() {
		return "sys/service/dns-svc";
	}
	
	@Override
	protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
		return retrofitUtils.execute(getDNSRepo().getJsonNodeFromChassis()).body();
	}
	
	@Override
	public Integer getSSPConfigMergeLevel() {
		return 1;
	}

	@Override
	public String getSSPOtherKeysToReplace() {
		throw new ApplicationException("VAL.invalidUsage", new String[] {"getSSPOtherKeysToReplace", this.getClass().getSimpleName()});
	}

}
