/*
 * SSH access list data, built either from a map that the parent reads or from a plain list of IP
 * strings.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import java.util.List;
import java.util.Map;

public class SSHAccessListData extends DeviceAccessListData {
	public SSHAccessListData(Map<String, Object> map) {
		super(map);
	}
	
	public SSHAccessListData(List<String> iplist) {
		super();
		this.setIpList(iplist);
	}
}
