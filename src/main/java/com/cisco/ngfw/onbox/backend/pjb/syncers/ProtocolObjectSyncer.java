/*
 * Syncs protocol-based service objects with Perl, reusing the payload building from
 * BasePortObjectSyncer. Both the wrapper type and the type parameter are "ServiceObject". Replies
 * are parsed either as one object, built from name, uuid and protocol number, or as a list with
 * the protocols listed in the filter comment removed.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ProtocolObjectData;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.ProtocolType;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ProtocolObjectSyncer extends BasePortObjectSyncer<ProtocolObject, ProtocolObjectData> {

	public ProtocolObjectSyncer() {
		// Same string as getPerlTypeParameter returns.
		objWrapper = new ObjectWrapper("ServiceObject");
	}

	@Override
	protected void buildObjectData(ProtocolObject object) {
		objData = objMapper.convertValue(object, ProtocolObjectData.class);
	}

	@Override
	protected ProtocolObjectData convertJsonStrToObject(String json) {
		// Reads the data node once; the later reads then run on that node instead of reparsing the
		// whole reply.
		Object obj = JsonPath.using(conf).parse(json).read("$.data.object.data");
		String name = JsonPath.read(obj, "$.name");
		// The protocol must arrive as a numeric string; "47" gives ProtocolType.get(47), and a
		// non-number throws NumberFormatException.
		String protocol = JsonPath.read(obj, "$.protocol");
		String uuid = JsonPath.read(obj, "$.uuid");
		ProtocolObjectData protocolObjectData = new ProtocolObjectData(name, uuid, ProtocolType.get(Integer.parseInt(protocol)));
		return protocolObjectData;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<ProtocolObjectData> convertJsonStrToList(String json) {

		// Skip TCP (6), UDP (17), ICMP (1) and ICMPv6 (58) service objects
		List<Map<String, Object>> protocolDataListOfMaps = JsonPath.using(conf).parse(json).read("$.data.ServiceObject[?(@.data.protocol != 6 && @.data.protocol != 17 && @.data.protocol != 1 && @.data.protocol != 58)]");
		List<ProtocolObjectData> protocolObjectDataList = new ArrayList<ProtocolObjectData>();
		
		// Only entries that passed the filter reach here, and each whole map goes to the
		// constructor.
		for (Map<String, Object> protocolObjectData : protocolDataListOfMaps){			
			protocolObjectDataList.add(new ProtocolObjectData(protocolObjectData));
		}
		
		return protocolObjectDataList;
	}

	@Override
	protected String getPerlTypeParameter() {
		return "ServiceObject";
	}
}
