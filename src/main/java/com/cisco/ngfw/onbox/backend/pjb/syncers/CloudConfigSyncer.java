/*
 * Syncs a CloudConfig entity to the Perl backend and reads it back. Create and edit first post the
 * URL cache timeout to a separate Perl function through syncThreatConf. They then convert the
 * entity to CloudConfigData, wrap it with its uuid and a seconds-based timestamp, and post a
 * one-element array to the create or edit function; only that second reply is returned. Reading
 * posts the uuid to the load function and maps the nested data.data part of the reply. Delete and
 * list operations return null or throw.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.CloudConfigData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.CloudConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, and with it its own request state.
 */
@Component
@Scope("prototype")
public class CloudConfigSyncer extends BaseSyncer<CloudConfig, CloudConfigData>{
	private static Logger logger = LoggerFactory.getLogger(CloudConfigSyncer.class);

  protected ObjectData objData;
  protected Configuration conf;

	public CloudConfigSyncer(){
		// The wrapper type is CloudConfig; every create and edit body is built from this wrapper.
		this.objWrapper = new ObjectWrapper("CloudConfig");
		// JsonPath maps through objMapper, so parsed values follow the same Jackson settings as
		// the rest of this syncer.
		this.conf = Configuration.builder().mappingProvider(new JacksonMappingProvider(objMapper)).build();
	}

	@Override
	protected void buildCreatePostParameters(Object... args) throws JsonProcessingException{
    // Reads objData, so buildObjectData must run first; the uuid goes on the wrapper as well as on
    // the data.
    objWrapper.setUuid(objData.getUuid());
		ArrayList<ObjectWrapper> perlNOList = new ArrayList<ObjectWrapper>();
		perlNOList.add(objWrapper);
		postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOList);
	}

	@Override
	protected void buildEditPostParameters(Object... args) throws JsonProcessingException{
	  // Edit sends the same one-element wrapper array as create.
	  buildCreatePostParameters();
	}

	@Override
	protected void buildDeletePostParameters(Object... args) throws JsonProcessingException{
		// Delete is rejected: building its parameters logs an error and throws
		// ApplicationException with GENERAL.unknownError.
		logger.error("This operation is not supported");
		throw new ApplicationException("GENERAL.unknownError");
	}

	@Override
	protected CloudConfigData convertJsonStrToObject(String json) {
	  // The reply nests the object twice, e.g. {"data":{"data":{...}}}, and the inner map feeds
	  // the CloudConfigData constructor. With JsonPath's default options, a missing path throws
	  // instead of yielding null.
	  Map<String, Object> cloudConfigDataMap = JsonPath.using(conf).parse(json).read("$.data.data");
    CloudConfigData cloudConfigData = new CloudConfigData(cloudConfigDataMap);
		return cloudConfigData;
	}

	@Override
	protected List<CloudConfigData> convertJsonStrToList(String json) {
		return null;
	}

  protected void buildObjectWrapper() {
    objWrapper.setData(objData);
    long currentTime = System.currentTimeMillis();
    // Milliseconds divided by 1000, e.g. 5250 ms becomes 5.25 seconds.
    double timestamp = (double) currentTime / 1000;
    objWrapper.setTstamp(timestamp);
  }

  protected void buildObjectData(CloudConfig newObject) {
    CloudConfigData objectData = objMapper.convertValue(newObject, CloudConfigData.class);
    // After Jackson copies the matching properties, the uuid is set from the entity and overrides
    // whatever the conversion produced.
    objectData.setUuid(newObject.getUuid());
    objData = objectData;
  }

	@Override
	public String syncCreate(CloudConfig newObject, Object... args) throws PerlSyncException {

	  String result = null;

	  try {
      // syncThreatConf must run first because it overwrites postParams; the builders after it
      // replace that body with the create payload. If it fails, nothing reaches the create
      // function and the error becomes PerlSyncException.
      result = syncThreatConf(newObject);
      buildObjectData(newObject);
      buildObjectWrapper();
      buildCreatePostParameters();
    } catch (Exception ex) {
      logger.error("An error occurred while creating the JSON to sync to Perl", ex);
      throw new PerlSyncException("GENERAL.unknownError", ex);
    }

	  // The value returned is the create reply, not the URL cache reply.
	  return pjbCommunicator.post(getCreateFunction(), postParams);
	}

	@Override
	public String syncEdit(CloudConfig object, Object... args) throws PerlSyncException {
    String result = null;
	  try {
	    // Same order as syncCreate; the body matches the create body but is posted to the edit
	    // function.
	    result = syncThreatConf(object);
      buildObjectData(object);
      buildObjectWrapper();
      buildCreatePostParameters();
    } catch (Exception ex) {
      logger.error("An error occurred while creating the JSON to sync to Perl", ex);
      throw new PerlSyncException("GENERAL.unknownError", ex);
    }

    result = pjbCommunicator.post(getEditFunction(), postParams);

    return result;
  }

  @Override
  public String syncDelete(CloudConfig objectToDelete, Object... args) throws PerlSyncException {
    // Returns null without posting anything.
    return null;
  }

  @Override
  protected CloudConfigData getObject(Serializable... args) throws PerlSyncException {
    // A missing uuid makes buildGetObjectParams throw PerlSyncException before the try. Failures
    // in the post or the parsing are logged and give a null return.
    buildGetObjectParams(args);
    String result;
    try {
      result = pjbCommunicator.post(getObjectFunction(), postParams);
      return convertJsonStrToObject(result);
    }catch (Exception e){
      logger.error("Exception", e);
    }
    return null;
  }

  @Override
  protected List<CloudConfigData> getAllObjects(Serializable... args) throws PerlSyncException {
    return null;
  }

  public String getURLCacheConfigFunction() {
    return "SF::Cloud::Support::setURLCacheConfig";
  }

  @Override
  public String getCreateFunction() {
    return "SF::Cloud::Support::ngfwCreateCloudConfig_Firstboot";
  }

  @Override
  public String getEditFunction() {
    return "SF::Cloud::Support::ngfwEditCloudConfig";
  }

  @Override
  public String getDeleteFunction() {
    return null;
  }

  @Override
  public String getObjectFunction() {
    return "SF::EOHandler::loadObject";
  }

  @Override
  public String getAllObjectFunction() {
    return null;
  }

  @Override
  protected void buildGetObjectParams(Serializable... args) {
    if (args.length < 1) {
      logger.error("Argument length less than 1");
      throw new PerlSyncException("GENERAL.getparamsArgumentLength");
    }
    String uuid = (String) args[0];
    // args[0] must be a String or the cast fails; uuid "abc" gives ["abc"].
    postParams = String.format("[\"%s\"]", uuid);
  }

  @Override
  protected void buildGetAllObjectParams(Serializable... args) {

  }

  String syncThreatConf(CloudConfig object) throws JsonProcessingException {

	  logger.info("Updating threat.conf");

    // The request is a two-element JSON array: the cache settings map, then the options map.
    List<Object> paramList = new ArrayList<>(2);

	  // getUrlCacheReloadTTL() must not be null, or getValue throws NullPointerException. Example:
	  // a value of 24 yields [{"timeout_in_hours":24},{"privileged_call":1}], pretty-printed.
	  Map<String, Object> urlCacheConfigMap = Collections.singletonMap("timeout_in_hours", object.getUrlCacheReloadTTL().getValue());
    Map<String, Object> privilegeOptionMap = Collections.singletonMap("privileged_call", 1);

    paramList.add(urlCacheConfigMap);
    paramList.add(privilegeOptionMap);

    postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(paramList);

    // Returns the URL cache reply; postParams holds this body until the next builder replaces it.
    return pjbCommunicator.post(getURLCacheConfigFunction(), postParams);

  }
}
