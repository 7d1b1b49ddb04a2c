/*
 * Pushes simple configuration objects to the Perl backend and reads them back. A subclass turns
 * the entity into ObjectData in buildObjectData and builds the post bodies. The final sync methods
 * then run a fixed sequence: set objData, attach it to objWrapper with a timestamp, build
 * postParams, and post to the Perl function for the operation. Reads fill postParams with the
 * object type and uuid, or with a paged-library query for the subclass's Perl type, and then
 * convert the JSON reply.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseObjectSyncer<T extends ConfigEntity, S extends PerlObjectData>
    extends BaseSyncer<T, S> {

  private static Logger logger = LoggerFactory.getLogger(BaseObjectSyncer.class);

  /**
   * JsonPath configuration backed by Jackson, for subclasses that read typed values out of Perl
   * JSON replies.
   */
  protected Configuration conf = Configuration.builder().mappingProvider(new JacksonMappingProvider()).build();
  /**
   * Set by buildObjectData; buildObjectWrapper reads it, so it must be filled first.
   */
  protected ObjectData objData;

  @Override
  public String getCreateFunction() {
    return "SF::UI::PJB::ObjectManager::SimpleObject::saveObject";
  }

  @Override
  public String getEditFunction() {
    return "SF::UI::PJB::ObjectManager::SimpleObject::saveObject";
  }

  @Override
  public String getDeleteFunction() {
    return "SF::UI::PJB::ObjectManager::SimpleObject::deleteObject";
  }

  @Override
  public String getObjectFunction() {
    return "SF::UI::PJB::ObjectManager::SimpleObject::getObject";
  }

  @Override
  public String getAllObjectFunction() {
    return "SF::UI::DataObjectLibrary::getPagedLibrary";
  }

  @Override
  public final String syncCreate(T object, Object... args) throws PerlSyncException {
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
  public final String syncEdit(T object, Object... args) throws PerlSyncException {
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
  public final String syncDelete(T objectToDelete, Object... args) throws PerlSyncException {
    try {
      buildObjectData(objectToDelete);
      buildObjectWrapper();
      buildDeletePostParameters();
    } catch (Exception ex) {
      logger.error("An error occurred while creating the JSON to sync to Perl", ex);
      throw new PerlSyncException("GENERAL.unknownError", ex);
    }
    return pjbCommunicator.post(getDeleteFunction(), postParams);
  }

  protected void buildObjectWrapper() {
    objWrapper.setData(objData);
    long currentTime = System.currentTimeMillis();

    // timestamp in seconds, keeping the milliseconds as the fractional part
    double timestamp = (double) currentTime / 1000;
    // Example: 1234567 ms gives 1234.567.
    objWrapper.setTstamp(timestamp);
  }

  protected abstract void buildObjectData(T newObject);
  protected abstract String getPerlTypeParameter();

  @Override
  protected S getObject(Serializable... args) throws PerlSyncException {
    buildGetObjectParams(args);
    String result = pjbCommunicator.post(getObjectFunction(), postParams);
    return convertJsonStrToObject(result);
  }

  @Override
  protected List<S> getAllObjects(Serializable... args)  {
    buildGetAllObjectParams(args);
    String result = pjbCommunicator.post(getAllObjectFunction(), postParams);
    return convertJsonStrToList(result);
  }

  @Override
  protected void buildGetAllObjectParams(Serializable... args) {
    // Args are ignored; only the Perl type varies, e.g. type "X" yields ["",0,99999,"",["X"]].
    postParams = String.format("[\"\",0,99999,\"\",[\"%s\"]]", getPerlTypeParameter());
  }

  @Override
  protected void buildGetObjectParams(Serializable... args) {
    // args[0] must be the uuid as a String. No arguments raises PerlSyncException, which is
    // unchecked since no throws is declared. The type comes from objWrapper, so a subclass must
    // have created it. Example: type "T" and uuid "u1" give ["T", "u1"].
    if (args.length < 1) {
      throw new PerlSyncException("Argument length less than 1");
    }
    String type = objWrapper.getType();
    String uuid = (String) args[0];
    postParams = String.format("[\"%s\", \"%s\"]", type, uuid);
  }

}
