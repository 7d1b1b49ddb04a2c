/*
 * Looks up and deletes upgrade files by either id or file name. Both getEntity and deleteEntity
 * first try the id lookup inherited from ManagementEntityDeleteOnlyResource. When that finds
 * nothing, they fall back to ManagementEntityService.getObjectByName with the same string. Delete
 * then translates a matched file name into the file's UUID before calling the inherited delete.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.UpgradeFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class UpgradeFileResource<T extends UpgradeFile> extends ManagementEntityDeleteOnlyResource<T> {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeFileResource.class);

    @Autowired
    ManagementEntityService managementEntityService;

    @Override
    protected T getEntity(Class<T> entityClass, String id, ServiceParam serviceParam)
            throws NGFWApplicationException {
        // super is called explicitly, so the parent's lookup by id runs first and the name lookup
        // is only a fallback.
        T file = super.getEntity(entityClass, id, serviceParam);
        if ( file == null ) {
            file = managementEntityService.getObjectByName(entityClass, id, serviceParam);
        }
        return file;
    }

    @Override
    protected void deleteEntity(Class<T> entityClass, String id, ServiceParam serviceParam) throws NGFWApplicationException {
        logger.info("deleting " + entityClass.getSimpleName());
        // Uses the parent's lookup directly rather than this class's getEntity, because the name
        // fallback here must also rewrite the id.
        T file = super.getEntity(entityClass, id, serviceParam);
        if ( file == null ) {
            file = managementEntityService.getObjectByName(entityClass, id, serviceParam);
            if ( file != null && file instanceof UpgradeFile ) {
                // Only an exact match on the upgrade file name swaps the id. For example, id
                // image-A resolving to a file named image-A is deleted by that file's UUID. A file
                // found under a different name, or no file at all, leaves the id unchanged for the
                // parent delete.
                if ( file.getUpgradeFileName().equals(id)) {
                    id = file.getUuid();
                }
            }
        }
        super.deleteEntity(entityClass, id, serviceParam);
        logger.info("deleting " + entityClass.getSimpleName() + " complete");
    }
}
