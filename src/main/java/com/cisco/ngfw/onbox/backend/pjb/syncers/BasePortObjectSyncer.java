/*
 * Builds the JSON post bodies for port-style objects on top of BaseObjectSyncer. Create and edit
 * send the current wrapper as a one-element array through the pretty-printing writer. Delete sends
 * it nested one level deeper through the delete-view writer.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.cisco.ngfw.onbox.backend.pjb.models.objects.ObjectWrapper;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePortObjectSyncer<T extends ConfigEntity, S extends PerlObjectData>
  extends BaseObjectSyncer<T, S> {

  protected static final String SERVICE_OBJECT = "ServiceObject";
  protected static final String OBJECT_GROUP = "ObjectGroup";

  @Override
  protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {
    List<ObjectWrapper> perlList = new ArrayList<>();
    perlList.add(objWrapper);
    postParams = objMapperWriterWithDefaultPrettyPrinter.writeValueAsString(perlList);
  }

  @Override
  protected void buildEditPostParameters(Object... args) throws JsonProcessingException {
    // Edit reuses the create body, so the same one-element wrapper array is sent.
    buildCreatePostParameters();
  }

  @Override
  protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {
    ArrayList<ObjectWrapper> perlList = new ArrayList<>();
    perlList.add(objWrapper);
    ArrayList<ArrayList<ObjectWrapper>> perlListOfList = new ArrayList<>();
    perlListOfList.add(perlList);
    // The body has the form [[{...}]]; Jackson views with Views.DeleteParams active decide which
    // wrapper fields are written.
    postParams = objMapperWriterWithDeleteView.writeValueAsString(perlListOfList);
  }
}
