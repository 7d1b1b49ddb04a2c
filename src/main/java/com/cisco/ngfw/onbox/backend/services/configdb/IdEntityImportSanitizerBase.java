/*
 * Rewrites the references inside an entity that is being imported so that they point at nodes in
 * the target graph. sanitizeForImport builds a visitor and passes it, together with the entity, to
 * a DbEntityNodeScanner, which calls the visitor back for ID entities, nested entities and custom
 * relations. An ID-entity reference gets its real node id from the import context maps. If the
 * maps have no entry, a repository lookup by UUID supplies it and the result is cached. The
 * reference's own linked entities are then nulled so that only the reference remains. Nested
 * entities and custom relations lose their graph ids.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.ngfw.utils.DbEntityNodeScanner;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Set;

import org.neo4j.ogm.annotation.RelationshipEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public abstract class IdEntityImportSanitizerBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IdEntityImportSanitizerBase.class);

    @Autowired
    ConfigurationEntityRepository       configurationEntityRepository;

    @Autowired
    NgfwTemplate                        template;

    @Autowired
    ManagementEntityRepository          managementEntityRepository;

    /**
     * Lookups read non-draft data as an internal request, with the reference level count set to 0.
     */
    protected RepositoryParam           repositoryParam = new RepositoryParam().asDraft(false).requestSource(RepositoryParam.RequestSourceType.INTERNAL).numRefLevels(0);
    
    /**
     * failIfReferenceNotFound chooses between an IllegalStateException and a logged error for a
     * reference that can't be found; in the logged case the reference keeps a null node id.
     */
    public <T extends IdEntity> void sanitizeForImport(T idEntity, IdEntityImportContext importContext, boolean failIfReferenceNotFound) throws IllegalArgumentException, IllegalAccessException, IllegalStateException
    {
    	DbNodeImportSanitizeVisitor visitor = new DbNodeImportSanitizeVisitor(importContext, failIfReferenceNotFound);
    	scanEntity(idEntity, visitor);
    }
    
    /**
     * Protected hook that a subclass can override; a new scanner is built on each call.
     */
    protected <T extends IdEntity> void scanEntity(T idEntity, DbNodeImportSanitizeVisitor visitor) throws IllegalArgumentException, IllegalAccessException
    {
        DbEntityNodeScanner scanner = new DbEntityNodeScanner();
        scanner.scanIdEntity(idEntity, visitor);
    }

	/**
	 * Inner, non-static class, so it can reach the outer class's repositories and template.
	 */
	protected class DbNodeImportSanitizeVisitor implements DbEntityNodeScanner.DbNodeVisitor
	{
    	protected IdEntityImportContext importContext = null;
    	protected boolean failIfReferenceNotFound = false;

    	public DbNodeImportSanitizeVisitor(IdEntityImportContext importContext, boolean failIfReferenceNotFound)
        {
        	this.importContext = importContext;
            this.failIfReferenceNotFound = failIfReferenceNotFound;  
        }

        @Override
        public boolean isDeepClone()
        {
            return false;
        }

        @Override
        public DbEntityNodeScanner.VisitNodeResult visitIdEntityNode(IdEntity idEntity, Object directParent, Field fieldOnParent, boolean fieldIsCollection)
        {
            // Resolve the UUID and the real node id from the importContext
            String uuid = idEntity.getUuid();
            // With a UUID, the node id is looked up directly. Without one, nodeId or else
            // rootNodeId is taken as the export-side id and mapped to a UUID first. Example: no
            // UUID and nodeId 12, 12 maps to u1, u1 maps to 305, so the reference ends with nodeId
            // 305 and UUID u1.
            Long realNodeId = null;
            if (!StringUtils.isEmpty(uuid))
            {
                realNodeId = this.importContext.getUuidToNodeIdMap().get(uuid);
            }
            else
            {
                Long origNodeId = (idEntity.getNodeId() != null ? idEntity.getNodeId() : idEntity.getRootNodeId());
                if (origNodeId != null)
                {
                    uuid = this.importContext.getOrigNodeIdToUuidMap().get(origNodeId);
                    // If the export id has no mapping, uuid stays null, get(null) on the
                    // LinkedHashMap returns null, and the repository fallback below runs with a
                    // null UUID.
                    realNodeId = this.importContext.getUuidToNodeIdMap().get(uuid);
                }
            }
            
            // On a cache miss the entity is read from the database; only full imports log the miss
            // at info level.
            if (realNodeId == null)
            {                
                // Throws IllegalStateException if the export meta-info was never set on the
                // context.
                if (!this.importContext.isDeltaImport())
                {
                    String msg = "Full-import: Could not find cached realNodeId from UUID, IdEntity reference is: " + idEntity + ", owner entity is " + directParent;
                    LOGGER.info(msg);   
                }
                IdEntity dbEntity = null;
                // Config entities and management entities are looked up in different repositories.
                if (idEntity instanceof ConfigEntity)
                {
                	dbEntity = configurationEntityRepository.getObjectByUuid(ConfigEntity.class, uuid, repositoryParam);
                }
                else
                {
                	dbEntity = managementEntityRepository.getObjectByUuid(ManagementEntity.class, uuid, repositoryParam);
                }
                
                // With failIfReferenceNotFound false, execution continues with realNodeId null, so
                // setNodeId below clears the reference's node id.
                if (dbEntity == null)
                {
                    String msg = "Failed to get entity from DB for reference: " + idEntity + ", owner entity is " + directParent;
                    LOGGER.error(msg);
                    LOGGER.error("Reference class type is {} - uuid={}, nodeId={}, rootNodeId={}", 
                            new Object[] {idEntity.getClass().getSimpleName(), idEntity.getUuid(), idEntity.getNodeId(), idEntity.getRootNodeId()});
                    if (this.failIfReferenceNotFound)
                    {
                        throw new IllegalStateException(msg);
                    }
                }
                else
                {
                    // The id found is cached under the UUID, so later references to the same UUID
                    // skip the database.
                    realNodeId = dbEntity.getNodeId();
                    this.importContext.getUuidToNodeIdMap().put(uuid, realNodeId);
                }
            }
            
            // Always overwrites both values; in the export-id case this also fills in the UUID
            // that the reference lacked.
            idEntity.setNodeId(realNodeId);
            idEntity.setUuid(uuid);
            
            // Nullify the entities and relationship entities referenced from this id entity,
            // so that only the reference of the id entity is kept
            nullifyReferencedEntities(idEntity);
            
            // Passes false, where visitNestedEntityNode passes true to skip descendants.
            return new DbEntityNodeScanner.VisitNodeResult(false);
        }
        
        /**
         * Clears the template session, then nulls three kinds of field on the reference: fields of
         * an Entity type, non-empty collections of entities or relationship entities, and fields
         * whose type is a relationship entity. Reflection failures are only logged, so the import
         * continues with that field still set.
         */
        protected void nullifyReferencedEntities(IdEntity idEntity) 
        {
        	// Clear the session before nullifying the referenced entities
        	template.clear();
        	Set<Field> entityFields  = DbEntityNodeScanner.getAllFields(idEntity.getClass(), true);
        	for(Field entityField : entityFields) 
        	{
        		if(Entity.class.isAssignableFrom(entityField.getType()))
        		{
        			try {
						entityField.setAccessible(true);
						entityField.set(idEntity, null);
					} catch (IllegalAccessException e) {
						LOGGER.error("could not set entity in field " + entityField.getName() + " of id entity " + idEntity.getUuid()
								+ " to null, may get unexpected results during import validation");
					}
        		}
        		//check for a collection field that is a collection of nested entities
        		else if (Collection.class.isAssignableFrom(entityField.getType())) 
        		{
        			Collection<?> fieldColl = null;
        			try {
		                entityField.setAccessible(true);
						// If reading the field fails, fieldColl stays null and the field is left
						// as it is.
						fieldColl = (Collection<?>) entityField.get(idEntity);
					} catch (IllegalAccessException e) {
						LOGGER.error("could not check if collection of id entity " + idEntity.getUuid() + " was nested or not");
					}
        			if (fieldColl != null && !fieldColl.isEmpty()) 
        			{
        				// Only the first element decides, so a null or empty collection is kept
        				// and a mixed collection is judged by its first element.
        				Class<?> clzToCheck = fieldColl.iterator().next().getClass();
        				if (Entity.class.isAssignableFrom(clzToCheck) ||
        						clzToCheck.isAnnotationPresent(RelationshipEntity.class)) 
        				{
        					try {
	        					// setAccessible was already called above when the collection was
	        					// read.
	        					entityField.set(idEntity, null);
        					} catch (IllegalAccessException e) {
        						LOGGER.error("could not set field " + entityField.getName() + ", a collection of nested entities of id entity " 
                    					+ idEntity.getUuid() + " to null, may get unexpected results during import validation");
        					}
        				}
        			}
        		}
        		//can also get a field that is a relationship entity
        		else if (entityField.getType().isAnnotationPresent(RelationshipEntity.class))
        		{
					try {
						entityField.setAccessible(true);
						entityField.set(idEntity, null);
					} catch (IllegalAccessException e) {
						LOGGER.error("could not set entity in field " + entityField.getName() + " of id entity " + idEntity.getUuid()
								+ " to null, may get unexpected results during import validation");
					}
        		}
        	}
        }

        @Override
        public DbEntityNodeScanner.VisitNodeResult visitNestedEntityNode(NestedEntity nestedEntity, Object directParent, Field fieldOnParent, boolean fieldIsCollection)
        {
            // The node id is cleared, and returning true skips the nested entity's descendants.
            nestedEntity.setNodeId(null);
            // No need to continue further to descendants, nested entities should not have references to ID entities
            return new DbEntityNodeScanner.VisitNodeResult(true);
        }

        @Override
        public DbEntityNodeScanner.VisitNodeResult visitCustomRelationNode(Object customRelation, Field graphIdField, Field startNodeField, Field endNodesField,
                Object directParent, Field fieldOnParent, boolean fieldIsCollection)
        {
            try
            {
                // The relation's graph id is cleared and its start node is set to the object that
                // holds it; end nodes stay unchanged. Reflection failures are wrapped in
                // IllegalStateException and stop the scan.
                if (graphIdField != null) 
                {
                    graphIdField.setAccessible(true);
                    graphIdField.set(customRelation, null);
                }
                if (startNodeField != null) 
                {
                    startNodeField.setAccessible(true);
                    startNodeField.set(customRelation, directParent);
                }
            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            } 
            
            return new DbEntityNodeScanner.VisitNodeResult(true);
        }
    }
}
