/*
 * Defines the contract for pushing entities to the Perl backend through PJBCommunicator and
 * reading them back. Sync methods fill per-instance state, objWrapper and then postParams, and
 * post postParams to the Perl function named by the matching get*Function method. Read methods
 * fill postParams with a build*Params method, post it, and convert the JSON reply with
 * convertJsonStrToObject or convertJsonStrToList. State lives in fields that each build
 * overwrites, so calls on one instance replace each other's request data.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.ObjectMapperFactory;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.views.Views;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.Entity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseSyncer<T extends Entity, S extends PerlObjectData> {

  /**
   * JSON body for the next pjbCommunicator.post; every build method replaces it rather than
   * appending.
   */
  protected String postParams;
  protected ObjectMapper objMapper = ObjectMapperFactory.getInstance();
  /**
   * Not created here; a subclass must assign it, as CloudConfigSyncer does in its constructor,
   * before any build step reads it.
   */
  protected ObjectWrapper objWrapper;
  protected ObjectWriter objMapperWriterWithDefaultPrettyPrinter = ObjectMapperFactory
      .getWriterWithDefaultPrettyPrinter();
  /**
   * Writes with Views.DeleteParams as the active Jackson view, for delete bodies.
   */
  protected ObjectWriter objMapperWriterWithDeleteView = ObjectMapperFactory
      .getWriterWithView(Views.DeleteParams.class);

  /**
   * Field-injected by Spring after construction, so it is still null inside constructors and field
   * initialisers.
   */
  @Autowired
  protected PJBCommunicator pjbCommunicator;

  protected abstract void buildEditPostParameters(Object... args) throws JsonProcessingException;
  protected abstract void buildCreatePostParameters(Object... args) throws JsonProcessingException;
  protected abstract void buildDeletePostParameters(Object... args) throws JsonProcessingException;
  public abstract String syncCreate(T newObject, Object... args) throws PerlSyncException;
  public abstract String syncEdit(T object, Object... args) throws PerlSyncException;
  public abstract String syncDelete(T objectToDelete, Object... args) throws PerlSyncException;

  protected abstract S getObject(Serializable... args) throws PerlSyncException;
  protected abstract List<S> getAllObjects(Serializable... args) throws PerlSyncException;

  public abstract String getCreateFunction();
  public abstract String getEditFunction();
  public abstract String getDeleteFunction();
  public abstract String getObjectFunction();
  public abstract String getAllObjectFunction();

  protected abstract void buildGetObjectParams(Serializable... args);
  protected abstract void buildGetAllObjectParams(Serializable... args);

  protected abstract S convertJsonStrToObject(String jsonStr);
  protected abstract List<S> convertJsonStrToList(String jsonStr);

}
