package com.cisco.ngfw.onbox.backend.services.importer;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ImportServiceUtilHelper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.Next;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.StartNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rebuilds imported configuration entities as new nodes, relinking predecessors, Next relations
 * and custom relations through the two caches filled during import.
 */
@Deprecated
@Component
public class EntityImporter {
    private static final Logger logger = LoggerFactory.getLogger(EntityImporter.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected NgfwTemplate template;

    @Autowired
    protected ImportServiceUtilHelper importServiceUtilHelper;

    /**
     * Deserialize a config entity using json and also do an update map of all objects
     * @param objectMapper
     * @param entityClass
     * @param jsonTree
     * @param originalSwVersion
     * @param cachedObjectsByUuid a cache of objects mapped by uuid
     * @param cachedUuidById a cache of uuid mapped by nodeIds
     * @param param
     * @return An instance of Deserialized object
     * @throws NGFWApplicationException
     */
    public <T extends ConfigEntity> T deserializeConfigEntity(ObjectMapper objectMapper,
                                                              Class<T> entityClass,
                                                              JsonNode jsonTree,
                                                              String originalSwVersion,
                                                              Map<String, IdEntity> cachedObjectsByUuid,
                                                              Map<Long, String> cachedUuidById,
                                                              ImporterParam param) throws NGFWApplicationException {

        ConfigEntity configEntity = null;

        try {
            // The exported node id is recorded against the uuid before being cleared, so
            // createCustomRelations can later map old node ids to the newly stored objects.
            configEntity = objectMapper.treeToValue(jsonTree, entityClass);
            cachedUuidById.put(configEntity.getNodeId(), configEntity.getUuid());
            // Clearing the node id forces a new node on persist rather than overwriting whatever
            // holds that id here.
            configEntity.setNodeId(null);
        } catch (IOException ie) {
            logger.error("Unable to convert user configuration:" + ie.getMessage());
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
        }

        //Populate any subfields using uuid or name
        importServiceUtilHelper.populateFieldsFromUuidOrName(configEntity, cachedObjectsByUuid, cachedUuidById, param);

        // Unchecked cast; treeToValue was given entityClass, so the runtime type matches T.
        return (T) configEntity;
    }


    /**
     * Store a config entity in the db
     * @param entityClass Entity class corresponding to the data
     * @param configEntity The entity instance
     * @param originalSwVersion The Sw Version the configuration is exported from
     * @param cachedObjectsByUuid A cache of objects mapped by uuid
     * @param cachedUuidById A cache of uuid mapped by nodeIds
     * @param param Params
     * @return An instance of the stored object
     * @throws NGFWApplicationException
     */
    public <T extends ConfigEntity> T store(Class<T> entityClass, T configEntity,
                                            String originalSwVersion,
                                            Map<String, IdEntity> cachedObjectsByUuid,
                                            Map<Long, String> cachedUuidById,
                                            ImporterParam param) throws NGFWApplicationException {

        // Set only when the predecessor came from the database rather than the cache; only then do
        // existing incoming relations need redirecting to the new node.
        boolean repairIncomingRelations = false;
        Predecessor predecessor = null;
        ConfigEntity predecessorObject = null;

        //Persist entity, update predecessor
        if(configEntity.getPredecessor() != null){
            predecessor = configEntity.getPredecessor();
            // Detached before persist and recreated after, because the new relationship must point
            // at the resolved predecessor object, not the deserialized one.
            configEntity.setPredecessor(null);
            //Check if predecessor object exists in cache
            predecessorObject = (ConfigEntity) cachedObjectsByUuid.get(configEntity.getUuid());

            if(predecessorObject == null){
                //Check if exists in database
                predecessorObject = configurationEntityRepository.getObjectByUuid(entityClass, configEntity.getUuid(),
                        param);
                repairIncomingRelations = true;
            }

        }

        //Save entity to a new node
        configEntity.setNodeId(null);
        // A new version inherits the root node id of its predecessor; with no predecessor the
        // repository assigns a fresh root.
        if(predecessorObject != null)
            configEntity.setRootNodeId(predecessorObject.getRootNodeId());
        else configEntity.setRootNodeId(null);

        //Cleanup next relationships
        if(configEntity instanceof ContainedObject){
            ContainedObject entity = (ContainedObject)configEntity;
            if(null != entity.getNextRelationships() && !entity.getNextRelationships().isEmpty()) {
                List<Next> newNextList = new ArrayList<>(entity.getNextRelationships().size());
                for (Next next : entity.getNextRelationships()) {
                    // Each Next is rebuilt with this entity as its start so the relation refers to
                    // the instance being persisted.
                    Next newNext = new Next(configEntity, next.getEnd(), next.getContainerUuid());
                    if (null != next.getEnd() && null != next.getEnd().getUuid()) {
                        // The end is swapped for the already stored instance, cache first, then
                        // database. If neither has it, the end becomes null.
                        T updatedEnd = (T) cachedObjectsByUuid.get(next.getEnd().getUuid());
                        if (updatedEnd == null) {
                            //Check if exists in database
                            updatedEnd = configurationEntityRepository.getObjectByUuid(entityClass, next.getEnd().getUuid(),
                                    param);
                        }
                        newNext.setEnd(updatedEnd);
                    }
                    newNextList.add(newNext);
                }
                entity.setNextRelationships(newNextList);
            }
        }

        // Persist must come before redirecting relations and creating the predecessor link, since
        // both need the saved node.
        configEntity = configurationEntityRepository.persist(entityClass, configEntity, param);

        //Redirect incoming relations in the database
        if(repairIncomingRelations)
            configurationEntityRepository.redirectIncomingRelationships(entityClass, (T) predecessorObject, configEntity,
                    param);

        if(predecessor != null){
            //Save the new predecessor relationship
            Predecessor newPredecessor = configEntity.createPredecessorRel(predecessorObject, predecessor.getAction());
            configEntity.setPredecessor(newPredecessor);
            template.save(newPredecessor);
        }

        //Update object cache with newly added object
        cachedObjectsByUuid.put(configEntity.getUuid(), configEntity);

        logger.debug("Added:"+configEntity);

        return configEntity;
    }


    /**
     * Create custom relations using the start and end nodes in configuration files
     * @param clazz The custom relation class
     * @param relations The custom relations
     * @param cachedObjectsByUuid A cache of objects mapped by uuid
     * @param cachedUuidById A cache of uuid mapped by nodeIds
     * @throws NGFWApplicationException
     */
    public <T extends CustomRelation> void createCustomRelations(Class<T> clazz,
                                                                 Set<T> relations,
                                                                 Map<String, IdEntity> cachedObjectsByUuid,
                                                                 Map<Long, String> cachedUuidById) throws NGFWApplicationException{
        //Detect fields with annotations nodeStart or nodeDest
        Field srcField = null;
        Field destField = null;
        // Annotations are compared by class name rather than identity. If either field is missing,
        // the loop below fails with a NullPointerException on the first relation.
        for(Field field : clazz.getDeclaredFields()){
            for(Annotation annot : field.getDeclaredAnnotations()){
                if(annot.annotationType().getName().equals(StartNode.class.getName())){
                    srcField = field;
                }else if(annot.annotationType().getName().equals(EndNode.class.getName())){
                    destField = field;
                }
            }
            if(destField !=null && srcField !=null)
                break;
        }

        //Replace src and dest fields to saved equivilants
        for(T relation:relations){
            try {
                PropertyDescriptor srcProp = new PropertyDescriptor(srcField.getName(), clazz);
                PropertyDescriptor destProp = new PropertyDescriptor(destField.getName(), clazz);

                Entity srcObj = (Entity) srcProp.getReadMethod().invoke(relation);
                Entity destObj = (Entity) destProp.getReadMethod().invoke(relation);

                //Replace with updated nodeIds
                srcObj.setNodeId(cachedObjectsByUuid.get(cachedUuidById.get(srcObj.getNodeId())).getNodeId());
                // Reloaded from the template so the relation holds a managed entity before saving.
                srcObj = template.load(Entity.class, srcObj.getNodeId());
                destObj.setNodeId(cachedObjectsByUuid.get(cachedUuidById.get(destObj.getNodeId())).getNodeId());
                destObj = template.load(Entity.class, destObj.getNodeId());

                //Set new objects
                srcProp.getWriteMethod().invoke(relation,srcObj);
                destProp.getWriteMethod().invoke(relation, destObj);
            }catch(IllegalAccessException | IntrospectionException | InvocationTargetException e){
                logger.error("Unable to access destination field on custom relation: {}", e.getMessage());
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[]{}));
            }
        }
        //Save custom relations
        template.save(relations);
    }
}
