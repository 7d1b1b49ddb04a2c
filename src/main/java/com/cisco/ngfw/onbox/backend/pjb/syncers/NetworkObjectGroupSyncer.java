/*
 * Converts network object group models into the JSON the Perl side expects, and parses Perl JSON
 * replies back into NetworkObjectGroupData. buildObjectData fills the inherited objData from the
 * model. The create, edit and delete builders then serialize the inherited objWrapper, typed
 * "ObjectGroup" in the constructor, into the inherited postParams. Create and edit give the same
 * one-element list; delete nests that list in another list and uses the delete-view writer.
 * Replies are read either as one group or as the list of groups under the NetworkObject key.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.NetworkObjectGroupData;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A synchronizer implementation for syncing network object groups between java and perl
 */

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class NetworkObjectGroupSyncer extends BaseObjectSyncer<NetworkObjectGroup, NetworkObjectGroupData>{
	
	/**
	 * Type string handed to Perl by getPerlTypeParameter; it differs from the wrapper type set in
	 * the constructor.
	 */
	private static String NETWORK_OBJECT_GROUP = "Group:NetworkObject";
	private static final String OBJECT_GROUP = "ObjectGroup";

	public NetworkObjectGroupSyncer(){
		// Prototype scope gives each lookup a fresh instance, so the wrapper, objData and
		// postParams filled during one sync belong to that instance alone.
		objWrapper = new ObjectWrapper(OBJECT_GROUP);
	}
	
	@Override
	protected void buildObjectData(NetworkObjectGroup object) {
		NetworkObjectGroupData networkObjectGroupData = objMapper.convertValue(object, NetworkObjectGroupData.class);
		objData = networkObjectGroupData;
	}

	@Override
	protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
		// Edit reuses the create payload unchanged, and the varargs are not passed on.
		buildCreatePostParameters();
	}

	@Override
	protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
		
		ArrayList<ObjectWrapper> perlNOGList = new ArrayList<ObjectWrapper>();
		perlNOGList.add(objWrapper);
		// Produces a JSON array holding exactly one wrapper, e.g. [ { ...wrapper fields... } ].
		postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOGList);
	}

	@Override
	protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
		
		ArrayList<ObjectWrapper> perlNOGList = new ArrayList<ObjectWrapper>();
		perlNOGList.add(objWrapper); 
		ArrayList<ArrayList<ObjectWrapper>> perlNOGListOfList = new ArrayList<ArrayList<ObjectWrapper>>();
		perlNOGListOfList.add(perlNOGList);
		// The delete payload is an array inside an array, [[wrapper]], written with the
		// delete-view writer rather than the pretty printer.
		postParams = objMapperWriterWithDeleteView.writeValueAsString(perlNOGListOfList);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected NetworkObjectGroupData convertJsonStrToObject(String json) {
		// Takes the single group's data map from $.data.object.data; the uuid is not read
		// separately here.
		Map<String,Object> networkObjectGroupDataMap = JsonPath.using(conf).parse(json).read("$.data.object.data");
		return new NetworkObjectGroupData(networkObjectGroupDataMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<NetworkObjectGroupData> convertJsonStrToList(String json) {
		// Each list entry carries a "uuid" and a nested "data" map, and the loop pairs the two in
		// the constructor.
		List<Map<String,Object>> networkObjectGroupDataListOfMaps = JsonPath.using(conf).parse(json).read("$.data.groups.NetworkObject");
		List<NetworkObjectGroupData> networkObjectGroupDataList = new ArrayList<NetworkObjectGroupData>();		
		for(Map<String,Object> networkObjectGroupDataMap : networkObjectGroupDataListOfMaps){			
			// Both casts are unchecked, so a non-string uuid or a non-map data value throws
			// ClassCastException.
			networkObjectGroupDataList.add(new NetworkObjectGroupData((String)networkObjectGroupDataMap.get("uuid"),(Map<String, Object>)networkObjectGroupDataMap.get("data")));
		}
		return networkObjectGroupDataList;
	}
	
	@Override
	protected String getPerlTypeParameter() {
		return NETWORK_OBJECT_GROUP;
	}

}
