/*
 * Syncs security zones with Perl. It turns SecurityZone models into wrapper JSON for create, edit
 * and delete, and parses zone replies. Create and edit send the one-element wrapper list. Delete
 * sends it nested in another list, through a writer built locally with the DeleteParams view.
 * getAllObjects posts to the getSecurityZones function and reads the zones under $.data.zones,
 * returning an empty list when there are none.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.SecurityZoneData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.views.Views;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jayway.jsonpath.JsonPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SecurityZoneSyncer extends BaseObjectSyncer<SecurityZone, SecurityZoneData> {

	/**
	 * Used as both the wrapper type and the Perl type parameter.
	 */
	private static final String SECURITY_ZONE = "SecurityZone";
	private static Logger logger = LoggerFactory.getLogger(SecurityZoneSyncer.class);

	public SecurityZoneSyncer(){
		objWrapper = new ObjectWrapper(SECURITY_ZONE);
	}

	@Override
	protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
		ArrayList<ObjectWrapper> perlList = new ArrayList<ObjectWrapper>();
		perlList.add(objWrapper);
		// Produces a single-element array holding the wrapper.
		postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlList);
	}

	@Override
	protected void buildObjectData(SecurityZone object) {
		SecurityZoneData securityZone = objMapper.convertValue(object, SecurityZoneData.class);
		objData = securityZone;
	}

	@Override
	protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
		// Edit sends exactly the create payload.
		buildCreatePostParameters();
	}

	@Override
	protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
		// A new writer is built on each delete call, restricted to fields in the DeleteParams
		// view.
		ObjectWriter ow = objMapper.writerWithView(Views.DeleteParams.class);
		ArrayList<ObjectWrapper> perlList = new ArrayList<ObjectWrapper>();
		perlList.add(objWrapper);
		ArrayList<ArrayList<ObjectWrapper>> perlListOfList = new ArrayList<ArrayList<ObjectWrapper>>();
		perlListOfList.add(perlList);
		// Nesting yields [[wrapper]] as the delete payload.
		postParams = ow.writeValueAsString(perlListOfList);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected SecurityZoneData convertJsonStrToObject(String json) {
		// Zone data sits one level deeper than for other objects, under object.type.data.
		Map<String,Object> securityZoneDataMap = JsonPath.using(conf).parse(json).read("$.data.object.type.data");
		SecurityZoneData securityZoneData = new SecurityZoneData((Map)securityZoneDataMap);
		return securityZoneData;
	}

	@Override
	protected void buildGetObjectParams(Serializable... args) {
	}

	@Override
	protected void buildGetAllObjectParams(Serializable... args) {
	}

	@Override
	public String getAllObjectFunction() {
		return "SF::UI::PJB::ObjectManager::SimpleObject::getSecurityZones";
	}

	@Override
	protected List<SecurityZoneData> getAllObjects(Serializable... args) throws PerlSyncException {
		// The builder sets nothing, so the post sends whatever postParams already holds.
		buildGetAllObjectParams(args);
		String result = pjbCommunicator.post(getAllObjectFunction(), postParams);
		return convertJsonStrToList(result);
	}

	@Override
	protected String getPerlTypeParameter() {
		return SECURITY_ZONE;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected List<SecurityZoneData> convertJsonStrToList(String json) {
		// Reads the zone entries from the reply before conversion.
		List<Object> securityZonesList = JsonPath.using(conf).parse(json).read("$.data.zones");
		List<SecurityZoneData> securityZoneDataList = new ArrayList<SecurityZoneData>();
		// A null or empty list returns an empty result instead of null.
		if (securityZonesList == null || securityZonesList.isEmpty()) {
			return securityZoneDataList;
		}
		for (Object object : securityZonesList) {
			// Each entry must be a LinkedHashMap, or the cast throws ClassCastException.
			LinkedHashMap<String, Object> securityZoneMap = (LinkedHashMap<String, Object>)object;
			// Only the nested "data" map is kept; the entry's other keys are dropped.
			securityZoneDataList.add(new SecurityZoneData((Map)securityZoneMap.get("data")));		
		}		
		return securityZoneDataList;
	}

}
