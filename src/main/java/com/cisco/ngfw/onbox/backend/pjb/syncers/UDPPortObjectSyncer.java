/*
 * Syncs UDP port objects through the shared port-object flow, under the ServiceObject type. Single
 * replies are read from the object's data node straight into UDPPortObjectData through the
 * Jackson-backed configuration. List replies keep only service objects whose protocol is 17, the
 * IP protocol number for UDP, which keeps TCP entries of the same type out.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.UDPPortObjectData;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class UDPPortObjectSyncer extends BasePortObjectSyncer<UDPPortObject, UDPPortObjectData> {

    public UDPPortObjectSyncer() {
        objWrapper = new ObjectWrapper("ServiceObject");
    }

    @Override
    protected void buildObjectData(UDPPortObject object) {
        objData = objMapper.convertValue(object, UDPPortObjectData.class);
    }

    @Override
    protected UDPPortObjectData convertJsonStrToObject(String json) {
        // Maps the node directly to the target type through conf's Jackson mapping provider, so no
        // intermediate map is built.
        UDPPortObjectData udpPortObjectData = JsonPath.using(conf).parse(json).read("$.data.object.data", UDPPortObjectData.class);
        return udpPortObjectData;
    }

    @Override
    protected List<UDPPortObjectData> convertJsonStrToList(String json) {
        // The filter returns a list even when nothing matches, so a reply holding only TCP
        // services yields an empty result.
        List<Map<String, Object>> udpDataListOfMaps = JsonPath.using(conf).parse(json).read("$.data.ServiceObject[?(@.data.protocol == 17)]");
        List<UDPPortObjectData> udpPortObjectDataList = new ArrayList<>();
        for (Map<String, Object> udpPortObjectData : udpDataListOfMaps) {
            // Each whole entry map, not only its data node, goes to the constructor.
            udpPortObjectDataList.add(new UDPPortObjectData(udpPortObjectData));
        }
        return udpPortObjectDataList;
    }

    @Override
    protected String getPerlTypeParameter() {
        return "ServiceObject";
    }
}
