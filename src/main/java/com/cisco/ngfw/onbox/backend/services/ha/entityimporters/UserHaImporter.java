/*
 * Repairs the admin user during a full HA import. This applies when the imported user is named
 * admin, has the MGMT service type and belongs to the fixed identity source UUID. In that case it
 * searches local users named admin for one that meets the same two conditions. If one is found,
 * the imported user adopts that user's node id and user-preferences node id, and the mapping is
 * recorded in the import context. Delta imports and all other users pass through unchanged.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.utils.UserUtils;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserHaImporter extends IdEntityHaImporterBase<User> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserHaImporter.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public boolean beforeSanitizeEntity(User idEntity, IdEntityImportContext importContext) {
        // Nothing to do
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(User idEntity, IdEntityImportContext importContext) {
        if (importContext.isDeltaImport()) {
            return true;
        }

        if ("admin".equals(idEntity.getName()) && UserUtils.containsUserServiceType(idEntity, UserServiceType.MGMT)
            && "e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(idEntity.getIdentitySourceId())) {

            Collection<User> candidateAdminUsers =
                configurationEntityRepository.getObjectsByName(User.class, "admin", new RepositoryParam());

            User adminUser = null;
            // If more than one local candidate matches, the last one in the collection's iteration
            // order is kept.
            for (User candidateUser : candidateAdminUsers) {
                if (UserUtils.containsUserServiceType(candidateUser, UserServiceType.MGMT)
                    && "e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(candidateUser.getIdentitySourceId())) {
                    LOGGER.error("Found candidate user " + candidateUser.getObjectState() + " " + candidateUser.getNodeId());
                    adminUser = candidateUser;
                }
            }

            if (adminUser != null) {
                LOGGER.info("Repairing admin User on HA import");
                idEntity.setNodeId(adminUser.getNodeId());
                // Both the user and its preferences take the existing node ids. The map then
                // records the user's UUID against the adopted node id.
                idEntity.getUserPreferences().setNodeId(adminUser.getUserPreferences().getNodeId());
                importContext.getUuidToNodeIdMap().put(idEntity.getUuid(), idEntity.getNodeId());
            }

        }
        return true;
    }
}
