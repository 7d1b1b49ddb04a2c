/*
 * Reads the chassis system object (dn sys/system) through a Retrofit HostnameRepo in three forms:
 * as DeviceHostname, as Hostname and as a raw JsonNode. The converter for these types is created
 * in the PostConstruct step, which must run before any repo call. Tree merges use depth 1, and the
 * other-keys query is unsupported and throws.
 */
package com.cisco.ngfw.onbox.ssp.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.ssp.models.Hostname;
import com.cisco.ngfw.onbox.ssp.repos.HostnameRepo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceHostnameService extends BaseService<DeviceHostname, Hostname> {
	
	@Autowired
	RetrofitUtils retrofitUtils;

	private HostnameRepo getHostnameRepo() {
		return retrofitUtils.getRetrofit(HostnameRepo.class, DeviceHostname.class, ngfwJsonConverter, true);
	}
	
	@PostConstruct
	public void initializeHostnameService() {
		// Sets ngfwJsonConverter, which getHostnameRepo passes to each repo it builds; until this
		// runs, that argument is null.
		createConverterFactory(DeviceHostname.class, Hostname.class);
	}

	@Override
	protected DeviceHostname getObjectImpl() throws IOException {
		return retrofitUtils.execute(getHostnameRepo().getObject()).body();
	}

	@Override
	protected Hostname getSSPObjectFromChassisImpl() throws IOException {
		return retrofitUtils.execute(getHostnameRepo().getSSPObjectFromChassis()).body();
	}

	@Override
	protected JsonNode getJsonNodeFromChassisImpl() throws IOException {
		return retrofitUtils.execute(getHostnameRepo().getJsonNodeFromChassis()).body();
	}

	@Override
	public String getDnOfSSPObject() {
		return "sys/system";
	}
	
	@Override
	public Integer getSSPConfigMergeLevel() {
		return 1;
	}

	@Override
	public String getSSPOtherKeysToReplace() {
		// Every call throws VAL.invalidUsage with the method and class names, so callers must not
		// ask this service for other keys.
		throw new ApplicationException("VAL.invalidUsage", new String[] {"getSSPOtherKeysToReplace", this.getClass().getSimpleName()});
	}

}
