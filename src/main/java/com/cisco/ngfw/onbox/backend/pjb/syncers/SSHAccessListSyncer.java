/*
 * Handles SSH access lists by choosing the Perl functions used to save or fetch them, and by
 * parsing the fetched IP list. It inherits everything else from DeviceAccessListSyncer.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.DeviceAccessListData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.SSHAccessListData;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SSHAccessListSyncer extends DeviceAccessListSyncer {

	@Override
	public String getEditFunction() {
		// objData must already hold DeviceAccessListData; for example, an empty IP list selects
		// the disable function and any entries select the save function.
		if ( ((DeviceAccessListData) objData).getIpList().isEmpty()){
			return "SF::SystemPolicy::saveDisableSSHAccessListToEO";
		} else {
			return "SF::SystemPolicy::saveSSHAccessListToEO";
		}
	}

	@Override
	public String getObjectFunction() {
		return "SF::SystemPolicy::getSSHAccessList";
	}

	@Override
	protected DeviceAccessListData convertJsonStrToObject(String json) {
		// The reply's data node is a plain list of IP strings, wrapped here in SSHAccessListData.
		List<String> iplist = JsonPath.using(conf).parse(json).read("$.data");
		DeviceAccessListData data = new SSHAccessListData(iplist);
		return data;
	}
	
}
