/*
 * Syncs port object groups with Perl, reusing the payload building inherited from
 * BasePortObjectSyncer and adding only group-specific mapping and parsing. The wrapper type is
 * "ObjectGroup", and the group kind is told apart by the "Group:ServiceObject" type parameter.
 * Lists are read from $.data.groups.ServiceObject, but single-object parsing returns null.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.PortObjectGroupData;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PortObjectGroupSyncer extends BasePortObjectSyncer<PortObjectGroup, PortObjectGroupData> {
	
	private static final String SERVICE_OBJECT_GROUP = "Group:ServiceObject";

	public PortObjectGroupSyncer(){
		// Network groups use the same wrapper type, so only getPerlTypeParameter separates the two
		// kinds.
		objWrapper = new ObjectWrapper("ObjectGroup");
	}

	@Override
	protected void buildObjectData(PortObjectGroup object) {
		objData = objMapper.convertValue(object, PortObjectGroupData.class);		
	}

	@Override
	protected PortObjectGroupData convertJsonStrToObject(String json) {
		// Returns null, so a single-group reply is never parsed here.
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<PortObjectGroupData> convertJsonStrToList(String json) {
		// Each entry map, with uuid and data together, goes whole to the PortObjectGroupData
		// constructor.
		List<Map<String,Object>> portObjectGroupDataListOfMaps = JsonPath.using(conf).parse(json).read("$.data.groups.ServiceObject");
		List<PortObjectGroupData> portObjectGroupData = new ArrayList<PortObjectGroupData>();
		
		for (Map<String, Object> portGroupData : portObjectGroupDataListOfMaps) {
			portObjectGroupData.add(new PortObjectGroupData(portGroupData));
		}
		
		return portObjectGroupData;
	}

	@Override
	protected String getPerlTypeParameter() {
		return SERVICE_OBJECT_GROUP;
	}

}
