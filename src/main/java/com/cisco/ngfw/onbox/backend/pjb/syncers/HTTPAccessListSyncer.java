/*
 * Specializes DeviceAccessListSyncer for the HTTP access list. It chooses the save function
 * according to whether the IP list in objData is empty, and parses the backend's read reply into
 * HTTPAccessListData.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.DeviceAccessListData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.HTTPAccessListData;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class HTTPAccessListSyncer extends DeviceAccessListSyncer {

    @Override
    public String getEditFunction() {
        // objData must already hold the list being saved. An empty list selects the disable
        // function; one or more entries select the normal save.
        if (((DeviceAccessListData) objData).getIpList().isEmpty())
            return "SF::SystemPolicy::saveDisableHTTPAccessListToEO";
        else
            return "SF::SystemPolicy::saveHTTPAccessListToEO";
    }

    @Override
    public String getObjectFunction() {
        return "SF::SystemPolicy::getHTTPAccessList";
    }

    @Override
    protected DeviceAccessListData convertJsonStrToObject(String json) {
        // The reply's data field is read directly as a list of IP strings, using the inherited
        // JsonPath configuration.
        List<String> iplist = JsonPath.using(conf).parse(json).read("$.data");

        HTTPAccessListData data = new HTTPAccessListData(iplist);
        return data;
    }

}
