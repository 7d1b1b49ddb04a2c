/*
 * Exposes config import/export file records as an operational entity collection. Listing and
 * deletion go to OperationalEntityService, and creation is refused with 405. Both delegating
 * methods ignore the ServiceParam they receive and use getServiceParam() from the base resource
 * instead.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImportExportFileInfo;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ConfigImportExportFileResource extends OperationalEntityResource<ConfigImportExportFileInfo> {

    @Autowired
    protected OperationalEntityService operationalEntityService;

    @Override
    protected EntityList<ConfigImportExportFileInfo> getEntities(Class<ConfigImportExportFileInfo> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        ServiceParam param = getServiceParam();
        // sortBy, skip and limit pass through unchanged, so ordering and paging are done by the
        // service.
        return operationalEntityService.getAll(entityClass, sortBy, skip, limit, param);
    }

    @Override
    protected void deleteEntity(Class<ConfigImportExportFileInfo> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        ServiceParam param = getServiceParam();
        // Deletion uses the operational service, unlike the download resource, which reads job
        // records through ManagementEntityService.
        operationalEntityService.delete(entityClass, uuid, param);
    }

    @Override
    protected ConfigImportExportFileInfo createEntity(Class<ConfigImportExportFileInfo> entityClass, ConfigImportExportFileInfo object, ServiceParam serviceParam) throws NGFWApplicationException {
        // Call not allowed
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }


}
