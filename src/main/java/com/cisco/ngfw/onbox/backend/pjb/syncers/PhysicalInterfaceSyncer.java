/*
 * Syncs physical interfaces with Perl by posting JSON to named Perl functions through
 * pjbCommunicator. It extends BaseSyncer directly and keeps its own wrapper, objData and JsonPath
 * configuration. Each of syncCreate, syncEdit and syncDelete runs buildObjectData, then
 * buildObjectWrapper, then the matching parameter builder, in that order, because each later step
 * reads objData. It wraps any build failure in PerlSyncException and then posts postParams to the
 * function its getter names. getObject sends a one-uuid array to the load function and parses
 * $.data.data; the list-related methods return null.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.networkinterfaces.NetworkInterfaceData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class PhysicalInterfaceSyncer extends BaseSyncer<PhysicalInterface, NetworkInterfaceData>{
	/**
	 * Created once with type "NGFWInterface" and reused; data, timestamp and uuid are overwritten
	 * on every sync.
	 */
	protected ObjectWrapper objectWrapper;
	
	protected ObjectData objData;
	
	private static Logger logger = LoggerFactory.getLogger(PhysicalInterfaceSyncer.class);

	/**
	 * This initializer runs after the superclass constructor, so it captures whatever objMapper
	 * holds at that moment.
	 */
	protected Configuration conf = Configuration.builder().mappingProvider(new JacksonMappingProvider(objMapper))
			.build();

	public PhysicalInterfaceSyncer(){
		objectWrapper = new ObjectWrapper("NGFWInterface");
	}

	@Override
	protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
		buildCreatePostParameters();
	}

	@Override
	protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
		// Reads the uuid from objData, so buildObjectData must already have run or this throws
		// NullPointerException.
		objectWrapper.setUuid(objData.getUuid());
		ArrayList<ObjectWrapper> perlNOList = new ArrayList<ObjectWrapper>();
		perlNOList.add(objectWrapper);
		postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOList);
	}

	@Override
	protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
		// Delete sends only the uuid, e.g. ["abc"], not the wrapper built just before in
		// syncDelete.
		ArrayList<String> parms = new ArrayList<String>();
		parms.add(objData.getUuid());
		postParams = objMapperWriterWithDeleteView.writeValueAsString(parms);
	}

	@Override
	protected void buildGetObjectParams(Serializable... args) {
		// Guard for getObject, so the cast below always has an element to read.
		if (args.length < 1) 
		  throw new PerlSyncException("Argument length less than 1");
		// The first argument must be a String uuid, or the cast throws ClassCastException.
		String uuid = (String)args[0];
		// The uuid is placed between quotes as it is, e.g. abc becomes ["abc"].
		postParams = String.format("[\"%s\"]", uuid);
	}

	@Override
	protected void buildGetAllObjectParams(Serializable... args) {
		
	}

	@Override
	public String getCreateFunction() {
		// Create and edit post to the same Perl function.
		return "SF::UI::PJB::Sensors::Interfaces::saveInterface";
	}

	@Override
	public String getEditFunction() {
		return "SF::UI::PJB::Sensors::Interfaces::saveInterface";
	}

	@Override
	public String getDeleteFunction() {
		return "SF::UI::PJB::Sensors::Interfaces::deleteInterface";
	}

	@Override
	public String getObjectFunction() {
		return "SF::EOHandler::loadObject";
	}

	@Override
	public String getAllObjectFunction() {
		// Listing all interfaces is not supported, which matches getAllObjects returning null.
		return null;
	}

	/**
	 * Attaches the current objData and a timestamp in seconds, with milliseconds as the fraction.
	 */
	protected void buildObjectWrapper() {
		objectWrapper.setData(objData);
		long currentTime = System.currentTimeMillis();
		// Dividing by 1000.0 keeps the milliseconds, e.g. 1700000001500 ms gives 1700000001.5.
		double timestamp = (double) currentTime / 1000.0;
		objectWrapper.setTstamp(timestamp);
	}

	protected void buildObjectData(PhysicalInterface object) {
		NetworkInterfaceData objectData = objMapper.convertValue(object, NetworkInterfaceData.class);
		// The uuid is set explicitly after conversion because the create and delete builders read
		// it from objData.
		objectData.setUuid(object.getUuid());
		objData = objectData;
	}

	@Override
	protected NetworkInterfaceData convertJsonStrToObject(String json) {
		// Unlike the object syncers, the interface data sits directly at $.data.data in the reply.
		Map<String,Object> networkInterfaceDataMap = JsonPath.using(conf).parse(json).read("$.data.data");
		NetworkInterfaceData networkInterfaceData = new NetworkInterfaceData(networkInterfaceDataMap);
		return networkInterfaceData;
	}

	@Override
	protected List<NetworkInterfaceData> convertJsonStrToList(String json) {
		return null;
	}

	@Override
	protected List<NetworkInterfaceData> getAllObjects(Serializable... args) throws PerlSyncException {
		return null;
	}

	@Override
	public final String syncCreate(PhysicalInterface object, Object... args) throws PerlSyncException {
		try {
			buildObjectData(object);
			buildObjectWrapper();
			buildCreatePostParameters();
		} catch (Exception ex) {
			logger.error("An error occurred while creating the JSON to sync to Perl", ex);
			throw new PerlSyncException("GENERAL.unknownError", ex);
		}
		return pjbCommunicator.post(getCreateFunction(), postParams);
	}

	@Override
	public final String syncEdit(PhysicalInterface object, Object... args) throws PerlSyncException {
		try {
			//Same function to build edit and create parameters;
			buildObjectData(object);
			buildObjectWrapper();
			// Edit runs the same sequence as create and posts to the same Perl function.
			buildEditPostParameters();
		} catch (Exception ex) {
			logger.error("An error occurred while creating the JSON to sync to Perl", ex);
			throw new PerlSyncException("GENERAL.unknownError", ex);
		}
		return pjbCommunicator.post(getEditFunction(), postParams);
	}

	@Override
	public final String syncDelete(PhysicalInterface objectToDelete, Object... args) throws PerlSyncException {
		try {
			buildObjectData(objectToDelete);
			// The wrapper is rebuilt here even though the delete payload carries only the uuid.
			buildObjectWrapper();
			buildDeletePostParameters();
		} catch (Exception ex) {
			logger.error("An error occurred while creating the JSON to sync to Perl", ex);
			throw new PerlSyncException("GENERAL.unknownError", ex);
		}
		return pjbCommunicator.post(getDeleteFunction(), postParams);
	}

	@Override
	protected NetworkInterfaceData getObject(Serializable... args) throws PerlSyncException {
		// Runs outside the try, so a missing argument raises PerlSyncException. A failed post or
		// parse is only logged, and the method returns null.
		buildGetObjectParams(args);
		try {
			String result = pjbCommunicator.post(getObjectFunction(), postParams);
			return convertJsonStrToObject(result);
		}
		catch(Exception e) {
			logger.error("Exception", e);
		}
		return null;
	}
}
