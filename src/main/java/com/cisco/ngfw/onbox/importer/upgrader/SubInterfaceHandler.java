/*
 * Upgrades subinterfaces, with special handling only for sources whose version starts with 6.1.0.
 * For those, transformTree calls this class's updateJson instead of the base transformTree; it
 * renames the JSON fields subinterfaceId to subIntfId and vlan to vlanId before the base
 * updateJson runs. transformObject then compares the VLAN ID with subinterfaces already in the
 * repository and moves it when it clashes. For other versions the tree goes to the base class and
 * the object is returned unchanged, because transformObject never calls super.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SubInterfaceHandler")
public class SubInterfaceHandler extends ConfigEntityHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(SubInterfaceHandler.class);

  @Autowired
  ConfigurationEntityRepository configurationEntityRepository;

  @Override
  public <T extends Entity> JsonNode transformTree(Class<T> entityClass,
                                                   ObjectMapper objectMapper,
                                                   JsonNode jsonRepresentation,
                                                   String originalSwVersion,
                                                   Map<String, UpgradeHandler> handlersMap,
                                                   IdEntityImportContext context,
                                                   ImporterParam param) throws NGFWApplicationException {
    // The class is compared by simple name; any other class logs an error and returns null.
    if (!SubInterface.class.getSimpleName().equals(entityClass.getSimpleName())) {
      LOGGER.error("Handler is being used for an invalid class:" + entityClass.getSimpleName());
      return null;
    }

    if(originalSwVersion.startsWith("6.1.0")) {
      return updateJson(jsonRepresentation, originalSwVersion, handlersMap, param);
    }

    return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);
  }

  // For 6.1.0 sources, a subinterface whose VLAN ID is already in use gets the highest free VLAN ID.
  @Override
  public <T extends Entity> T transformObject(Class<T> entityClass,
                                              T entity,
                                              String originalSwVersion,
                                              Map<String, UpgradeHandler> handlersMap,
                                              IdEntityImportContext context,
                                              ImporterParam param) throws NGFWApplicationException {
    if(originalSwVersion.startsWith("6.1.0")) {
      SubInterface subInterface = (SubInterface) entity;
      validateVlan(subInterface, param);
    }

    return entity;
  }

  private void validateVlan(SubInterface subInterface, ImporterParam importerParam) {
    // Every subinterface the repository returns for importerParam is scanned, both to collect the
    // VLAN IDs in use and to detect a clash with the incoming one.
    EntityList<SubInterface> subInterfaceEntityList = configurationEntityRepository.getAll(SubInterface.class, importerParam);
    Iterator interfaceIterator = subInterfaceEntityList.getEntities().iterator();
    boolean conflict = false;
    Set<Integer> vlanIdsInUse = new HashSet<>();
    while (interfaceIterator.hasNext()) {
      SubInterface si = (SubInterface) interfaceIterator.next();
      vlanIdsInUse.add(si.getVlan());
      // Both VLAN values are unboxed here, so each must be non-null.
      if (subInterface.getVlan().intValue() == (si.getVlan().intValue())) {
        conflict = true;
      }
    }
    if (conflict) {
      // The search runs downward from 4094 to the first ID not in use. For example, with IDs {10,
      // 4093, 4094} in use and an incoming VLAN of 10 there is a clash; 4094 and 4093 are taken,
      // so 4092 is set.
      Integer newVlanId = new Integer(4094);
      while (vlanIdsInUse.contains(newVlanId)) {
        newVlanId--;
      }
      LOGGER.info("Updating the VLAN ID of Subinterface: " + subInterface.getName() + "from" +
                  subInterface.getVlan() + "to " + newVlanId);
      subInterface.setVlan(newVlanId);
    }
  }

  @Override
  public JsonNode updateJson(JsonNode node,
                             String originalSwVersion,
                             Map<String, UpgradeHandler> handlersMap,
                             ImporterParam param) throws NGFWApplicationException {
    // The renames run before super.updateJson, so the base-class processing sees the new field
    // names.
    if(originalSwVersion.startsWith("6.1.0")) {
      //rename json representation from "subinterfaceId" to "subIntfId"
      renameAttributeInJsonNode(node, "subinterfaceId", "subIntfId");

      //rename vlan to vlanId
      renameAttributeInJsonNode(node, "vlan","vlanId");
    }

    return super.updateJson(node, originalSwVersion, handlersMap, param);
  }

}
