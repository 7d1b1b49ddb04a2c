/*
 * Downloads a captured file. getFileEntity takes the file name from the "objId" path attribute and
 * fetches the CapturedFile through the operational entity service, using a new, empty
 * ServiceParam. The base download resource is told to delete the file once the representation is
 * released, and configureRepresentation returns the representation unchanged.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FileEntity;
import com.cisco.ngfw.onbox.models.filepolicy.CapturedFile;

import org.restlet.representation.Representation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Rest resource for downloading captured file.
 *
 */
@Component
@Scope("prototype")
@ApiFileTransfer(download = true)
public class CapturedFileDownloadResource extends AbstractFileDownloadResource {
    @Autowired
    private OperationalEntityService fileDownloadService;

    @Override
    protected FileEntity getFileEntity() throws NGFWApplicationException {
        String fileName = getAttribute("objId");
        ServiceParam param = new ServiceParam();
        // Request parameters and filters are not passed into this lookup. The result is cast
        // through Object to FileEntity.
        return (FileEntity) (Object) fileDownloadService.getEntity(CapturedFile.class, fileName, param);
    }

    @Override
    protected boolean deleteFileOnReleaseRepresentation() {
        return true;
    }

    @Override
    protected Representation configureRepresentation(final Representation representation) {
        return representation;
    }
}
