/*
 * Syncs network object models with Perl by turning them into wrapper JSON and parsing Perl replies
 * back into NetworkObjectData. buildObjectData sets the inherited objData. The create and edit
 * builders serialize the inherited objWrapper as a one-element list, and the delete builder nests
 * that list in another list under the delete view. Serialization errors are logged and rethrown as
 * PerlSyncException with the "GENERAL.unknownError" key, so none of these builders declares a
 * checked exception. The string "NetworkObject" serves as the wrapper type, the Perl type
 * parameter and the JSON key read for lists.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.NetworkObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A synchronizer implementation for syncing network objects between java and perl
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class NetworkObjectSyncer extends BaseObjectSyncer<NetworkObject, NetworkObjectData> {
	
	/**
	 * Used in three places: the wrapper type, getPerlTypeParameter, and the key in the list path.
	 */
	private static String NETWORK_OBJECT = "NetworkObject";
	private static Logger logger = LoggerFactory.getLogger(NetworkObjectSyncer.class);

	public NetworkObjectSyncer(){
		objWrapper = new ObjectWrapper(NETWORK_OBJECT);
	}


	@Override
	protected void buildCreatePostParameters(Object... args) {
		ArrayList<ObjectWrapper> perlNOList = new ArrayList<ObjectWrapper>();
		perlNOList.add(objWrapper);
		try {
			// Result is a single-element JSON array holding the wrapper.
			postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOList);
		}
		catch (Exception ex) {
			logger.error("An error occured while creating the Create/Edit postParameters", ex);
			// Callers only ever see PerlSyncException, with the original exception kept as the
			// cause.
			throw new PerlSyncException("GENERAL.unknownError", ex);
		}
	}

	@Override
	protected void buildObjectData(NetworkObject object) {
		NetworkObjectData networkObjData = objMapper.convertValue(object, NetworkObjectData.class);
		objData = networkObjData;
	}
	
	@Override
	protected void buildEditPostParameters(Object... args) {
		//Same function to create edit and create parameters
		buildCreatePostParameters();
	}
	
	@Override
	protected void buildDeletePostParameters(Object... args) {
		ArrayList<ObjectWrapper> perlNOList = new ArrayList<ObjectWrapper>();
		perlNOList.add(objWrapper); 
		ArrayList<ArrayList<ObjectWrapper>> perlNOListOfList = new ArrayList<ArrayList<ObjectWrapper>>();
		// Nesting gives [[wrapper]], the same shape the group and zone syncers send for delete.
		perlNOListOfList.add(perlNOList);
		try {
			postParams = objMapperWriterWithDeleteView.writeValueAsString(perlNOListOfList);
		} catch (Exception ex) {
			logger.error("An error occured while creating the Delete postParameters", ex);
			throw new PerlSyncException("GENERAL.unknownError", ex);
		}
	}

	@Override
	protected NetworkObjectData convertJsonStrToObject(String json) {
		// Maps the data node straight to NetworkObjectData through conf's mapping provider,
		// instead of building it from a Map.
		NetworkObjectData networkObjectData = JsonPath.using(conf).parse(json).read("$.data.object.data", NetworkObjectData.class);
		return networkObjectData;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<NetworkObjectData> convertJsonStrToList(String json) {
		// The path is built from the type parameter and evaluates to "$.data.NetworkObject"; each
		// entry map goes whole to the constructor.
		List<Map<String,Object>> networkObjectDataListOfMaps = JsonPath.using(conf).parse(json).read("$.data." + getPerlTypeParameter());
		List<NetworkObjectData> networkObjectDataList = new ArrayList<NetworkObjectData>();		
		for(Map<String,Object> networkObjectDataMap : networkObjectDataListOfMaps){			
			networkObjectDataList.add(new NetworkObjectData(networkObjectDataMap));
		}
		return networkObjectDataList;
	}

	@Override
	protected String getPerlTypeParameter() {
		return NETWORK_OBJECT;
	}

}
