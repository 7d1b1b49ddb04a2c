/*
 * Gives every abstract BaseSyncer operation a concrete body that does nothing. The build methods
 * leave postParams untouched, and every sync, read, function-name and conversion method returns
 * null without posting. A subclass can extend it and override only the operations it supports,
 * inheriting no-op or null behaviour for the rest.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.Entity;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.List;

public class BaseUpdateOnlySyncer<T extends Entity, S extends PerlObjectData> extends BaseSyncer<T, S> {
  @Override
  protected void buildEditPostParameters(Object... args) throws JsonProcessingException {

  }

  @Override
  protected void buildCreatePostParameters(Object... args) throws JsonProcessingException {

  }

  @Override
  protected void buildDeletePostParameters(Object... args) throws JsonProcessingException {

  }

  @Override
  public String syncCreate(T newObject, Object... args) throws PerlSyncException {
    return null;
  }

  @Override
  public String syncEdit(T object, Object... args) throws PerlSyncException {
    return null;
  }

  @Override
  public String syncDelete(T objectToDelete, Object... args) throws PerlSyncException {
    return null;
  }

  @Override
  protected S getObject(Serializable... args) throws PerlSyncException {
    return null;
  }

  @Override
  protected List<S> getAllObjects(Serializable... args) throws PerlSyncException {
    return null;
  }

  @Override
  public String getCreateFunction() {
    return null;
  }

  @Override
  public String getEditFunction() {
    return null;
  }

  @Override
  public String getDeleteFunction() {
    return null;
  }

  @Override
  public String getObjectFunction() {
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
  protected S convertJsonStrToObject(String jsonStr) {
    return null;
  }

  @Override
  protected List<S> convertJsonStrToList(String jsonStr) {
    return null;
  }
}
