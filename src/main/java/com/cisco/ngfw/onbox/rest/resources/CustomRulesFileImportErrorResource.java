/*
 * Serves the error output left by a custom rules file import for download, reading it from the
 * shared file that RuleImportFileUtils.getSharedStderr names. Only get() does work: it returns the
 * file if present, answers 404 when it is absent and answers 500 when it cannot be loaded. Every
 * entity operation inherited from EntityResource is shut off by throwing 405, so list, fetch,
 * create, update and delete requests for this type never reach a service.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.CustomRulesFileImportImmediate;
import com.cisco.ngfw.onbox.utils.RuleImportFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.restlet.data.Disposition;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Resource class for downloading the error file for a custom rule file import.
 * The file will contain any errors encountered during the import.
 */
@Component
@ApiFileTransfer(download = true)
public class CustomRulesFileImportErrorResource extends EntityResource<CustomRulesFileImportImmediate> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRulesFileImportErrorResource.class);

    /**
     * The file is not tied to any job id, so each request returns whatever the shared file holds
     * at that moment.
     */
    protected Representation get() throws ResourceException {
        File errFile = RuleImportFileUtils.getSharedStderr();

        // Checking for the file first turns a missing file into a plain 404 instead of an I/O
        // failure.
        if (errFile.exists()) {
            try {
                Representation representation = this.toRepresentation(errFile);
                Disposition disposition = new Disposition();
                // An inline disposition carrying the file's own name lets the client show the
                // content and still know the filename.
                disposition.setType(Disposition.TYPE_INLINE);
                disposition.setFilename(errFile.getName());
                representation.setDisposition(disposition);
                return representation;
            } catch (IOException ioe) {
                // The absolute path and the exception go only to the log, and the client gets a
                // bare 500.
                String errMsg = String.format("error when loading file for response (%s): ", errFile.getAbsolutePath());
                LOGGER.error(errMsg, ioe);
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }
        } else {
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        }
    }

    /**
     * Throws ResourceException even though the signature declares NGFWApplicationException; this
     * compiles because ResourceException is unchecked.
     */
    protected EntityList<CustomRulesFileImportImmediate> getEntities(Class<CustomRulesFileImportImmediate> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected CustomRulesFileImportImmediate getEntity(Class<CustomRulesFileImportImmediate> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected CustomRulesFileImportImmediate createEntity(Class<CustomRulesFileImportImmediate> entityClass, CustomRulesFileImportImmediate object, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected CustomRulesFileImportImmediate updateEntity(Class<CustomRulesFileImportImmediate> entityClass, CustomRulesFileImportImmediate object, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    protected void deleteEntity(Class<CustomRulesFileImportImmediate> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
