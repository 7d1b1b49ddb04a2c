/*
 * Imports User entities, keeping only those whose identitySourceId is empty or equal to one fixed
 * value and skipping all others. For each kept user, it looks up an existing database user by name
 * and identitySourceId. If the wrapper carries an old name, that name is used for the lookup
 * instead. A found user is returned as a pre-import info entry and a missing one as null.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.models.User;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserCfgImportHandler extends ConfigImportHandlerBase<User>{

    private static final Logger LOGGER = LoggerFactory.getLogger(User.class);

    @Autowired
    UserRepository userRepository;



    @Override
    protected boolean processImportedEntityBeforeConvert(Class<? extends User> modelClass, JsonNode jsonNode,
			ImportEntityWrapper entityWrapper, CfgImportContext importContext) throws ConfigImportFailedException {
    	// Skip import for non-local user.
    	String identitySourceId = ConfigFileDataUtils.getFieldAsString(jsonNode, "identitySourceId");
    	// An empty identitySourceId passes this check, but findPreImportIdEntityInfo rejects a
    	// blank one, so such a user fails there instead of being skipped. A whitespace-only id is
    	// not empty here, so it is skipped.
    	if(!StringUtils.isEmpty(identitySourceId) && !"e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(identitySourceId)) {
    		// This is not a local user. Skip this for now.
    		LOGGER.info("Skip importing non-local User object: {}", ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
            // Returning false without calling the base method bypasses the base processing for
            // this entity, and only an info line is logged.
            return false;
    	}
    	
    	return super.processImportedEntityBeforeConvert(modelClass, jsonNode, entityWrapper, importContext);
	}

    /**
     * Fails with ConfigImportFailedException when the name or identitySourceId is blank, before
     * any repository lookup.
     */
    protected IdEntityInfoEntry findPreImportIdEntityInfo(Class<? extends User> modelClass, JsonNode jsonNode, 
    		ImportEntityWrapper entityWrapper, CfgImportContext importContext)
            throws ConfigImportFailedException {

        IdEntityInfoEntry idEntityInfoEntry = null;

        
        String name = ConfigFileDataUtils.getFieldAsString(jsonNode, "name");
        LOGGER.info("Checking for user with name "+entityWrapper.getOldName());
        String identitySourceId  = ConfigFileDataUtils.getFieldAsString(jsonNode, "identitySourceId");

        if(StringUtils.isBlank(name)) {
        	LOGGER.error("Must specify a name for User object: {}", jsonNode.toString());
            throw new ConfigImportFailedException("Must specify a name for entity: " +
                    ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
        }
        
        if(StringUtils.isBlank(identitySourceId)) {
        	LOGGER.error("Must specify identitySourceId for User object: {}", jsonNode.toString());
            throw new ConfigImportFailedException("Must specify identitySourceId for User object: " +
                    ConfigFileDataUtils.getJsonNodeDisplay(modelClass, jsonNode));
        }
        
        
        String preImportName = name;
    	// A non-blank old name marks a rename: the lookup uses the old name, so an entry renamed
    	// from alice to bob still finds the stored alice.
    	if(!StringUtils.isBlank(entityWrapper.getOldName())) {
    		preImportName = entityWrapper.getOldName();
    	}
        
        // Both the chosen name and identitySourceId go to the repository lookup; a null result
        // means no existing user, and null is returned.
        User user = userRepository.getObjectByNameAndIdentitySourceId(preImportName,identitySourceId, new RepositoryParam());

        if(user == null) {
        	LOGGER.info("No local user with name "+preImportName+" found in the database.");
        	return null;
        }
        
        LOGGER.info("Found a local user in the database");
        
        // Built from the stored user, so the entry's name is the pre-import name, not the imported
        // one; the model class is recorded as the simple name User.
        idEntityInfoEntry = new IdEntityInfoEntry();
        idEntityInfoEntry.setName(user.getName());
        idEntityInfoEntry.setNodeId(user.getNodeId());
        // A null object state stays null instead of being turned into a string.
        idEntityInfoEntry.setObjectState(user.getObjectState() == null ? null : user.getObjectState().toString());
        idEntityInfoEntry.setModelClass(User.class.getSimpleName());
        idEntityInfoEntry.setUuid(user.getUuid());

        return idEntityInfoEntry;
    }
}
