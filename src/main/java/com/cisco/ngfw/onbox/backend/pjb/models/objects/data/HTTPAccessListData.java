/*
 * HTTP access-list data with no state of its own: built from a map through the parent or from an
 * IP list.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import java.util.List;
import java.util.Map;

public class HTTPAccessListData extends DeviceAccessListData {

  public HTTPAccessListData(Map<String, Object> map) {
    super(map);
  }

  public HTTPAccessListData(List<String> iplist) {
    this.setIpList(iplist);
  }
}
