/*
 * Syncs TCP port objects through the shared port-object flow, under the ServiceObject type. Single
 * replies are read from the object's data node straight into TCPPortObjectData through the
 * Jackson-backed configuration. List replies keep only service objects whose protocol is 6, the IP
 * protocol number for TCP.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.TCPPortObjectData;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TCPPortObjectSyncer extends BasePortObjectSyncer<TCPPortObject, TCPPortObjectData> {

    public TCPPortObjectSyncer() {
        objWrapper = new ObjectWrapper("ServiceObject");
    }

    @Override
    protected void buildObjectData(TCPPortObject object) {
        objData = objMapper.convertValue(object, TCPPortObjectData.class);
    }

    @Override
    protected TCPPortObjectData convertJsonStrToObject(String json) {
        // Maps the node directly to the target type through conf's Jackson mapping provider, so no
        // intermediate map is built.
        TCPPortObjectData tcpPortObjectData = JsonPath.using(conf).parse(json).read("$.data.object.data", TCPPortObjectData.class);
        return tcpPortObjectData;
    }

    @Override
    protected List<TCPPortObjectData> convertJsonStrToList(String json) {
        // The filter returns a list even when nothing matches, so a reply with no TCP entries
        // yields an empty result rather than an error.
        List<Map<String, Object>> tcpDataListOfMaps = JsonPath.using(conf).parse(json).read("$.data.ServiceObject[?(@.data.protocol == 6)]");
        List<TCPPortObjectData> tcpPortObjectDataList = new ArrayList<>();
        for (Map<String, Object> tcpPortObjectData : tcpDataListOfMaps) {
            // Each whole entry map, not only its data node, goes to the constructor.
            tcpPortObjectDataList.add(new TCPPortObjectData(tcpPortObjectData));
        }
        return tcpPortObjectDataList;
    }

    @Override
    protected String getPerlTypeParameter() {
        return "ServiceObject";
    }
}
