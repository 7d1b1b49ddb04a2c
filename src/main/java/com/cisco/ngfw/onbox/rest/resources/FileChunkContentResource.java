/*
 * Maps file chunk requests onto the file chunks service by UUID. A GET returns one chunk's
 * content, a POST saves the posted content, and a DELETE removes the chunk files for that UUID.
 * Listing and updating throw 405 before any service call, and no method reads the entity class or
 * service parameters.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.FileChunksService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.utils.FileChunkContent;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * FileChunkContentResource
 * File chunk content supports GET of a single chunk, POST and DELETE; listing and updating are not allowed.
 *
 */
@Component
@Scope("prototype")
public class FileChunkContentResource extends EntityResource<FileChunkContent> {

    @Autowired
    private FileChunksService fileChunksService;

    protected EntityList<FileChunkContent> getEntities(Class<FileChunkContent> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) {
        throw  new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected FileChunkContent getEntity(Class<FileChunkContent> entityClass, String uuid, ServiceParam serviceParam) {
       // The request UUID is passed to the service unchanged.
       return fileChunksService.getFileChunkContent(uuid);
    }

    @Override
    protected FileChunkContent createEntity(Class<FileChunkContent> entityClass, FileChunkContent object, ServiceParam serviceParam) throws NGFWApplicationException {
       // The posted object is saved as given, with no checks in this resource.
       return fileChunksService.saveFileChunkContent(object);
    }

    @Override
    protected FileChunkContent updateEntity(Class<FileChunkContent> entityClass, FileChunkContent object, ServiceParam serviceParam) throws NGFWApplicationException {
        throw  new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    protected void deleteEntity(Class<FileChunkContent> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // Deletion is keyed by the same UUID used for GET and removes the chunk files, not a
        // single entity record.
        fileChunksService.deleteChunkFiles(uuid);
    }
}
