/*
 * Downloads a file entity chosen by the URL: the objId attribute names the file, the entity class
 * is resolved from the request path, and the operational entity service fetches it. Files are
 * flagged not to be deleted on release, and the representation is returned unchanged.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FileEntity;
import com.cisco.ngfw.onbox.rest.RESTUtils;

import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * File Download resource
 *
 */
@Component
@Scope("prototype")
@ApiFileTransfer(download = true)
public class FileDownloadResource<T extends FileEntity> extends AbstractFileDownloadResource {

    private static Logger logger = LoggerFactory.getLogger(FileDownloadResource.class);

    @Autowired
    private OperationalEntityService fileDownloadService;

    @Override
    protected FileEntity getFileEntity() throws NGFWApplicationException {
        String fileName = getAttribute("objId");
        final ServiceParam param = new ServiceParam();
        // The class is resolved from the path segments with 2 as the position argument, so one
        // resource serves every file entity type mapped that way.
        final Class<T> entityClass = RESTUtils.getResourceClass(getRequest().getResourceRef().getSegments(), 2);
        return fileDownloadService.getEntity(entityClass, fileName, param);
    }

    @Override
    protected boolean deleteFileOnReleaseRepresentation() {
        return false;
    }

    @Override
    protected Representation configureRepresentation(Representation representation) {
        return representation;
    }
}
