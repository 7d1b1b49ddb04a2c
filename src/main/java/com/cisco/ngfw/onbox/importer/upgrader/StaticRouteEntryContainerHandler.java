/*
 * Upgrades the static route entry container, which holds a staticRouteEntries list of
 * StaticRouteEntry children. getContainedClass and getContainedObjectsFieldName tell the
 * ContainerEntityHandler base class which child type and which field it works on. Both transform
 * methods hand over to the base class only for sources whose version starts with 6.1. or 6.2. For
 * later sources the tree gets only updateJson, and the object is returned after naming.
 * transformObject also gives the default container, recognised by its fixed UUID, a name when it
 * has none.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.models.StaticRouteEntryContainer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("StaticRouteEntryContainerHandler")
public class StaticRouteEntryContainerHandler extends ContainerEntityHandler<StaticRouteEntry> {
  private static final Logger LOGGER = LoggerFactory.getLogger(StaticRouteEntryContainerHandler.class);

  @Override
  public Class<StaticRouteEntry> getContainedClass() {
    return StaticRouteEntry.class;
  }

  @Override
  public String getContainedObjectsFieldName() {
    return "staticRouteEntries";
  }

  /**
   * For 6.1.x and 6.2.x sources the container is handled by the container handler.
   * For other sources only the JSON is updated.
   *
   */
  @Override
  public <T extends Entity> JsonNode transformTree(Class<T> entityClass,
                                                   ObjectMapper objectMapper,
                                                   JsonNode jsonRepresentation,
                                                   String originalSwVersion,
                                                   Map<String, UpgradeHandler> handlersMap,
                                                   IdEntityImportContext context,
                                                   ImporterParam param) throws NGFWApplicationException {
    // For example, "6.3.0" fails both prefix tests and returns updateJson's result without the
    // container processing of super.transformTree, while "6.2.3" continues to the base class.
    if (!originalSwVersion.startsWith("6.1.") && !originalSwVersion.startsWith("6.2.")) {
      return updateJson(jsonRepresentation, originalSwVersion, handlersMap, param);
    }

    LOGGER.info("Handling StaticRouteEntryContainer in transformTree(), originalSwVersion={}", originalSwVersion);
    return super.transformTree(entityClass, objectMapper, jsonRepresentation, originalSwVersion, handlersMap, context, param);
  }

  @Override
  public <T extends Entity> T transformObject(Class<T> entityClass,
                                              T entity,
                                              String originalSwVersion,
                                              Map<String, UpgradeHandler> handlersMap,
                                              IdEntityImportContext context,
                                              ImporterParam param) throws NGFWApplicationException {
    if (entity instanceof StaticRouteEntryContainer) {
      // StringUtils.isEmpty is true for both null and "", so either gets the default name. A
      // container with any other UUID, or with a name already set, is left alone.
      if ("a47ce00b-fe55-11e4-8e99-2742f8625c8f".equals(((StaticRouteEntryContainer)entity).getUuid()) &&
          StringUtils.isEmpty(((StaticRouteEntryContainer)entity).getName())) {
        LOGGER.info("transformObject - setting name to the default StaticRouteEntryContainer object");
        ((StaticRouteEntryContainer)entity).setName("Static-Route-Entry-Container");
      }
    }
    else {
      // A non-container entity is only logged; it still goes through the version check below and
      // may reach super.transformObject.
      LOGGER.error("transformObject - input entity is not StaticRouteEntryContainer: {}", entity.getClass().getName());
    }

    // This check comes after the naming step, so later sources still get the default container
    // name even though they skip the base class.
    if (!originalSwVersion.startsWith("6.1.") && !originalSwVersion.startsWith("6.2.")) {
      return entity;
    }

    LOGGER.info("Handling StaticRouteEntryContainer in transformObject(), originalSwVersion={}", originalSwVersion);
    return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);

  }
}
