/*
 * Base handler for management entities, extended by several handlers in this package. store clears
 * the node id and resolves the entity's references through importServiceUtilHelper, using the
 * caches of imported objects keyed by uuid and of uuids keyed by id. It then creates the entity
 * through managementEntityRepository and returns the number of entities stored.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.ImportServiceUtilHelper;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ManagementEntityHandler")
public class ManagementEntityHandler extends UpgradeHandler {

    @SuppressWarnings("deprecation")
    public <T extends ManagementEntity> int store(Class<T> clazz, T entity, 
    			                                 String originalSwVersion,
    			                                 Map<String, IdEntity> cachedObjectsByUuid,
    			                                 Map<Long, String> cachedUuidById,
    			                                 ImporterParam param) throws NGFWApplicationException {
        // Cleared first, before references are resolved and the entity is created, so the node id
        // carried by the imported record is never passed to the repository.
        entity.setNodeId(null);
    	importServiceUtilHelper.populateFieldsFromUuidOrName(entity, cachedObjectsByUuid, cachedUuidById, param);
    	managementEntityRepository.create(clazz, entity, param);
        // Each call stores exactly one entity, so the count returned is always 1.
        return 1;
    }
    
	/**
	 * Protected so that subclasses can reach the repository; field injection completes when the
	 * bean is created, before store can be called.
	 */
	@Autowired
	protected ManagementEntityRepository managementEntityRepository;
    
    @Autowired
    ImportServiceUtilHelper importServiceUtilHelper;
    
    private final static Logger LOGGER = LoggerFactory.getLogger(ManagementEntityHandler.class);
 }
