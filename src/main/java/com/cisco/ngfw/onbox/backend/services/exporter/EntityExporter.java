package com.cisco.ngfw.onbox.backend.services.exporter;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.StartNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A helper class for exporting entities to JSON string. Entities having specific needs can implement their own exporters.
 */
@Component
public class EntityExporter {
  private static final Logger logger = LoggerFactory.getLogger(EntityExporter.class);

  static final String NODE_ID = "nodeId";
  static final String TYPE_FIELD = "type";

  @Autowired
  protected EntityRepository entityRepository;

  /**
   * Exports the given entity to JSON string
   *
   * @param entityClass         Entity class
   * @param objectMapper        ObjectMapper to use
   * @param exportVersion       Version used to export
   * @param entity              Entity to export
   * @param repositoryParam     RepositoryParam
   *
   * @return JSON string
   *
   * @throws NGFWApplicationException Throws exception if we fail to export
   */
  public <S extends Entity> String export(final Class<S> entityClass, final ObjectMapper objectMapper,
                                          final String exportVersion, final Entity entity,
                                          final RepositoryParam repositoryParam) throws NGFWApplicationException {

    commonPreExportModifications(entityClass, exportVersion, entity);
    String exportStr;
    try {
      // Serializes after the pre-export changes, so the written JSON holds the shell predecessor
      // end node rather than the full object.
      exportStr = objectMapper.writer().writeValueAsString(entity);
    } catch (JsonProcessingException ie) {
      logger.error("Unable to export the Json object:" + entity, ie);
      logger.error(ie.getMessage());
      // Any serialization failure surfaces as the single error key "EXPORT.exportFail"; details go
      // only to the log.
      throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
    }
    return exportStr;
  }

  /**
   * Transforms custom relations collection by replacing start and end nodes with shells holding only (nodeId) and (type) elements, and removing objId.
   *
   * @param relationClass               Class of relationship
   * @param parentNode                  The parent node
   * @param customRelationshipsField     The custom relationship field to transform
   * @param objectMapper                Jackson object mapper to use
   */
  public void transformCustomRelations(Class relationClass, JsonNode parentNode, String customRelationshipsField, ObjectMapper objectMapper) throws NGFWApplicationException {

    Field sourceField = null;
    Field destinationField = null;

    Field[] fields = relationClass.getDeclaredFields();

    // Find source and destination field
    for (Field field : fields) {
      Annotation[] annotations = field.getDeclaredAnnotations();

      for (Annotation a : annotations) {
        if (a.annotationType().getName().equals(StartNode.class.getName())) {
          sourceField = field;
        } else if (a.annotationType().getName().equals(EndNode.class.getName())) {
          destinationField = field;
        }
      }

      if (sourceField != null && destinationField != null) {
        break;
      }
    }

    // A relation class missing either end cannot be reduced to shells, so the export fails rather
    // than emitting partial relations.
    if (sourceField == null || destinationField == null) {
      logger.error("Unable to find StartNode or EndNode on custom relation " + relationClass.getName());
      throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
    }

    // One shared source shell is created and attached to every relation, since all of them start
    // at the same parent.
    ObjectNode sourceRelationNode = objectMapper.createObjectNode();
    sourceRelationNode.set(NODE_ID, parentNode.get(NODE_ID));
    sourceRelationNode.set(TYPE_FIELD, parentNode.get(TYPE_FIELD));

    // Expects the field to hold an array of objects, each with a destination object carrying
    // nodeId and type; otherwise the cast or get calls fail.
    for (JsonNode customRelNode : parentNode.get(customRelationshipsField)) {

      ObjectNode custRelObjNode = (ObjectNode) customRelNode;

      ObjectNode destShell = objectMapper.createObjectNode();
      destShell.set(NODE_ID, customRelNode.get(destinationField.getName()).get(NODE_ID));
      destShell.set(TYPE_FIELD, customRelNode.get(destinationField.getName()).get(TYPE_FIELD));
      // Replaces the full destination node with a two-field shell, e.g. {"nodeId": ..., "type":
      // ...}, to keep the export small and non-recursive.
      custRelObjNode.set(destinationField.getName(), destShell);

      custRelObjNode.set(sourceField.getName(), sourceRelationNode);

      // objId is stripped so the relation carries no stored identity into an import.
      if (custRelObjNode.has("objId")) {
        custRelObjNode.remove("objId");
      }
    }
  }

  /**
   * Runs some common modifications for the json object before turning it into a string.  Used by sub-types
   *
   * @param entityClass    Type of entity to export
   * @param exportVersion  Version of ngfw to export as
   * @param entity         Entity to modify before exported
   */
  protected <S extends Entity> void commonPreExportModifications(Class<S> entityClass, String exportVersion, Entity entity) {
    if (entity instanceof ConfigEntity) {
      ConfigEntity configEntity = (ConfigEntity) entity;
      if (configEntity.getPredecessor() != null) {
        //Because end node is the parent, we don't need start node and we don't want to create a null end node when importing.
        configEntity.getPredecessor().setStartNode(null);

        //We set end node to be shell version of our object.
        ConfigEntity newInstance = null;
        try {
          // The shell needs a public no-arg constructor; if that fails, the error is only logged
          // and the predecessor keeps its original end node.
          newInstance = configEntity.getClass().newInstance();
          newInstance.setUuid(configEntity.getUuid());
          newInstance.setNodeId(configEntity.getNodeId());
          configEntity.getPredecessor().setEndNode(newInstance);
        } catch (InstantiationException e) {
          logger.error("InstantiationException when creating shell predecessor end node");
          logger.error(e.getMessage());
        } catch (IllegalAccessException e) {
          logger.error("IllegalAccessException when creating shell predecessor end node");
          logger.error(e.getMessage());
        }
      }
    }
  }
}
