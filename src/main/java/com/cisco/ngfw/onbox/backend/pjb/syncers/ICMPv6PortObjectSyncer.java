/*
 * Maps ICMPv6 service objects between the model and the Perl backend's ServiceObject records. A
 * single read takes the name, uuid and type and code descriptions from data.object.data, and turns
 * the descriptions back into enum values. A list read filters all ServiceObject entries down to
 * protocol 58 and builds one data object per matching map. Both the wrapper type and
 * getPerlTypeParameter are "ServiceObject", the same name the ICMPv4 syncer uses, so only the
 * protocol filter keeps the two kinds apart.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ICMPv6PortObjectData;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ICMPv6PortObjectSyncer extends BasePortObjectSyncer<ICMPv6PortObject, ICMPv6PortObjectData> {

    public ICMPv6PortObjectSyncer() {
        objWrapper = new ObjectWrapper("ServiceObject");
    }

    @Override
    protected void buildObjectData(ICMPv6PortObject object) {
        objData = objMapper.convertValue(object, ICMPv6PortObjectData.class);
    }

    @Override
    protected ICMPv6PortObjectData convertJsonStrToObject(String json) {
        // The inner object is read once; the following queries run against this parsed value
        // instead of the whole reply.
        Object obj = JsonPath.using(conf).parse(json).read("$.data.object.data");
        String name = JsonPath.read(obj, "$.name");
        // The backend reports type and code as description strings, which the nested lookup
        // classes map back to enum constants.
        ICMPv6Types icmPv6Type = ICMPv6PortObjectData.TypeDescription
                .getTypeForDescription(JsonPath.read(obj, "$.type_desc").toString());
        ICMPv6Codes icmPv6Code = ICMPv6PortObjectData.CodeDescription
                .getCodeForDescription(JsonPath.read(obj, "$.code_desc").toString());
        String uuid = JsonPath.read(obj, "$.uuid");

        ICMPv6PortObjectData icmPv6PortObjectData = new ICMPv6PortObjectData(name, uuid, icmPv6Type, icmPv6Code,
                                                                             null);
        return icmPv6PortObjectData;
    }

    @Override
    protected List<ICMPv6PortObjectData> convertJsonStrToList(String json) {
        // ICMPv6 service objects carry IP protocol number 58
        List<Map<String, Object>> icmpv6DataListOfMaps = JsonPath.using(conf).parse(json)
                .read("$.data.ServiceObject[?(@.data.protocol == 58)]");
        // If no entry has protocol 58, the filter yields an empty list and this method returns an
        // empty list, not null.
        List<ICMPv6PortObjectData> icmPv6PortObjectDataList = new ArrayList<>();
        for (Map<String, Object> icmpv6ObjectData : icmpv6DataListOfMaps) {
            icmPv6PortObjectDataList.add(new ICMPv6PortObjectData(icmpv6ObjectData));
        }

        return icmPv6PortObjectDataList;
    }

    @Override
    protected String getPerlTypeParameter() {
        // Same name as the wrapper type set in the constructor.
        return "ServiceObject";
    }
}
