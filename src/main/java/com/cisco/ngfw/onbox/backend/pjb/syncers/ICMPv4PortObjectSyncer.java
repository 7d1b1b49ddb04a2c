/*
 * Maps ICMPv4 service objects between the model and the Perl backend's ServiceObject records. A
 * single read takes the name, uuid and type and code descriptions from data.object.data, and turns
 * the descriptions back into enum values. A list read filters all ServiceObject entries down to
 * protocol 1 and builds one data object per matching map. Both the wrapper type and
 * getPerlTypeParameter are "ServiceObject", the same name the ICMPv6 syncer uses, so only the
 * protocol filter keeps the two kinds apart.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ICMPv4PortObjectData;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ICMPv4PortObjectSyncer extends BasePortObjectSyncer<ICMPv4PortObject, ICMPv4PortObjectData> {

    public ICMPv4PortObjectSyncer() {
        objWrapper = new ObjectWrapper("ServiceObject");
    }

    @Override
    protected void buildObjectData(ICMPv4PortObject object) {
        objData = objMapper.convertValue(object, ICMPv4PortObjectData.class);
    }

    @Override
    protected ICMPv4PortObjectData convertJsonStrToObject(String json) {
        // The inner object is read once; the following queries run against this parsed value
        // instead of the whole reply.
        Object obj = JsonPath.using(conf).parse(json).read("$.data.object.data");
        String name = JsonPath.read(obj, "$.name");
        // The backend reports type and code as description strings, which the nested lookup
        // classes map back to enum constants.
        ICMPv4Types icmPv4Type = ICMPv4PortObjectData.TypeDescription
                .getTypeForDescription(JsonPath.read(obj, "$.type_desc").toString());
        ICMPv4Codes icmPv4Code = ICMPv4PortObjectData.CodeDescription
                .getCodeForDescription(JsonPath.read(obj, "$.code_desc").toString());
        String uuid = JsonPath.read(obj, "$.uuid");

        ICMPv4PortObjectData icmPv4PortObjectData = new ICMPv4PortObjectData(name, uuid, icmPv4Type, icmPv4Code,
                                                                             null);
        return icmPv4PortObjectData;
    }

    @Override
    protected List<ICMPv4PortObjectData> convertJsonStrToList(String json) {
        // ICMPv4 service objects carry IP protocol number 1
        List<Map<String, Object>> icmpv4DataListOfMaps = JsonPath.using(conf).parse(json)
                .read("$.data.ServiceObject[?(@.data.protocol == 1)]");
        // If no entry has protocol 1, the filter yields an empty list and this method returns an
        // empty list, not null.
        List<ICMPv4PortObjectData> icmPv4PortObjectDataList = new ArrayList<>();
        for (Map<String, Object> icmpv4ObjectData : icmpv4DataListOfMaps) {
            icmPv4PortObjectDataList.add(new ICMPv4PortObjectData(icmpv4ObjectData));
        }

        return icmPv4PortObjectDataList;
    }

    @Override
    protected String getPerlTypeParameter() {
        // Same name as the wrapper type set in the constructor.
        return "ServiceObject";
    }
}
