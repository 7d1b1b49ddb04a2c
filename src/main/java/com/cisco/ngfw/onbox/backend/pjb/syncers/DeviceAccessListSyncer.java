/*
 * Partial syncer for DeviceAccessList entities. It is left abstract, so a concrete subclass
 * supplies the edit function, the get-object function and the conversion of a single JSON reply.
 * Create and edit take the same path: convert the entity to DeviceAccessListData, put it in this
 * class's own deviceaccesslist wrapper with a seconds-based timestamp, and post a one-element
 * array of that wrapper to the edit function. Delete, listing and the create function name return
 * null here, and buildGetObjectParams sets nothing.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.DeviceAccessListData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceAccessList;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceAccessListSyncer extends
    BaseSyncer<DeviceAccessList, DeviceAccessListData> {

  private static String DEVICEACCESSLISTOBJECT = "deviceaccesslist";
  /**
   * Every builder in this file reads and writes this wrapper; the inherited objWrapper is never
   * assigned here.
   */
  protected ObjectWrapper objectWrapper = new ObjectWrapper(DEVICEACCESSLISTOBJECT);

  protected DeviceAccessList deviceAccessList;
  protected ObjectData objData;
  private static Logger logger = LoggerFactory.getLogger(DeviceAccessListSyncer.class);
  protected Configuration conf = Configuration.builder().mappingProvider(new JacksonMappingProvider(objMapper)).build();

  @Override
  protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
    // Edit and create share one body: a JSON array holding only objectWrapper.
    buildCreatePostParameters();
  }

  @Override
  protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
    ArrayList<ObjectWrapper> perlNOList = new ArrayList<ObjectWrapper>();
    perlNOList.add(objectWrapper);
    postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlNOList);
  }

  @Override
  protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
    // The delete body is just the uuid in an array, e.g. ["u1"]. It needs objData from
    // buildObjectData, and syncDelete here never calls it.
    ArrayList<String> parms = new ArrayList<>();
    parms.add(objData.getUuid());
    postParams = objMapperWriterWithDeleteView.writeValueAsString(parms);
  }

  @Override
  public String syncCreate(DeviceAccessList object, Object... args) throws PerlSyncException {
    try {
      buildObjectData(object);
      buildObjectWrapper();
      buildEditPostParameters();
    } catch (Exception ex) {
      logger.error("An error occurred while creating the JSON to sync to Perl", ex);
      throw new PerlSyncException("GENERAL.unknownError", ex);
    }
    return pjbCommunicator.post(getEditFunction(), postParams);
  }

  @Override
  public String syncEdit(DeviceAccessList object, Object... args) throws PerlSyncException {
    try {
      buildObjectData(object);
      buildObjectWrapper();
      buildEditPostParameters();
    } catch (Exception ex) {
      logger.error("An error occurred while creating the JSON to sync to Perl", ex);
      throw new PerlSyncException("GENERAL.unknownError", ex);
    }
    return pjbCommunicator.post(getEditFunction(), postParams);
  }

  /**
   * Fills objectWrapper, not the inherited objWrapper. The timestamp is in seconds with
   * milliseconds as the fraction, e.g. 2500 ms gives 2.5.
   */
  private void buildObjectWrapper() {
    objectWrapper.setData(objData);
    long currentTime = System.currentTimeMillis();
    double timestamp = (double) currentTime / 1000;
    objectWrapper.setTstamp(timestamp);
  }

  private void buildObjectData(DeviceAccessList object) {
    // No uuid is set separately, so objData carries whatever uuid the Jackson conversion maps.
    DeviceAccessListData objectData = objMapper.convertValue(object, DeviceAccessListData.class);
    objData = objectData;
  }

  @Override
  public String syncDelete(DeviceAccessList objectToDelete, Object... args) throws PerlSyncException {
    return null;
  }

  @Override
  protected List<DeviceAccessListData> getAllObjects(Serializable... args) throws PerlSyncException {
    return null;
  }

  @Override
  public String getCreateFunction() {
    return null;
  }

  @Override
  public String getDeleteFunction() {
    return null;
  }

  @Override
  public String getAllObjectFunction() {
    return null;
  }

  @Override
  protected void buildGetObjectParams(Serializable... args) {

  }

  @Override
  protected void buildGetAllObjectParams(Serializable... args) {

  }

  @Override
  protected List<DeviceAccessListData> convertJsonStrToList(String json) {
    return null;
  }

  @Override
  protected DeviceAccessListData getObject(Serializable... args) throws PerlSyncException {
    buildGetObjectParams(args);
    String result = pjbCommunicator.post(getObjectFunction(), postParams);
    return convertJsonStrToObject(result);
  }

}
