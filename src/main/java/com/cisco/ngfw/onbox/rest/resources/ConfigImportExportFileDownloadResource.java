/*
 * Serves config import/export files from the configured directory as downloads, and answers every
 * entity list, read, create, update and delete call with 405. A GET first resolves the objId
 * attribute as a file name in that directory. If that fails, it treats objId as the id of a job
 * status record and resolves that record's disk file name the same way. Each candidate must lie
 * inside the directory and be an existing regular file. A failed job lookup maps to 400, a file
 * that cannot be found to a redirect, and read errors to 500.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImpExpJobStatusBase;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImportExportFileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Disposition;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@ApiFileTransfer(download = true)
public class ConfigImportExportFileDownloadResource extends EntityResource<ConfigImportExportFileInfo> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigImportExportFileDownloadResource.class);
    /**
     * Root directory for every file served here; all lookups are resolved against it and must stay
     * under it.
     */
    @Value("${ConfigImportExport.config.files}")
    protected String configImportExportConfigFilesDirPath;

    @Autowired
    ManagementEntityService        managementEntityService;

    @Override
    public Representation get() throws ResourceException {
        Representation response = null;
        // A missing, empty or whitespace-only objId is rejected with 400 in the else branch,
        // before any file or database lookup.
        String objId = getAttribute("objId");
        if(objId != null && !objId.trim().isEmpty()) {
            try {
                File file = null;
                try {
                    file = getFileByObjId(objId);
                } catch(NGFWApplicationException e) {
                    LOGGER.error("Error getting config file", e);
                    // A failure in the job lookup is reported as a client error (400) rather than
                    // a server error.
                    throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
                }
                if(file == null) {
                    LOGGER.error("Failed to find disk-file with objId "+ objId);
                    // The response stays null on this path, so the client gets the temporary
                    // redirect to the not-found page instead of a 404 body.
                    getResponse().redirectTemporary("/#/not-found");
                } else {
                    // This is the only call in the try block that can throw IOException; the outer
                    // catch turns it into 500.
                    response = toRepresentation(file);
                    Disposition disp = new Disposition();
                    // Inline disposition carrying the file's own name, so the name on disk is the
                    // name the client sees.
                    disp.setType(Disposition.TYPE_INLINE);
                    disp.setFilename(file.getName());
                    response.setDisposition(disp);
                }
            } catch(IOException e) {
                LOGGER.error("Error retrieving file:" + e.getMessage(), e);
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }
        } else {
            LOGGER.error("Parameter objId is not specified in the request");
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Parameter objId is not specified in the request");
        }
        return response;
    }

    /**
     * Returns null, not an exception, when neither lookup finds a regular file.
     * NGFWApplicationException can come only from the job lookup.
     */
    private File getFileByObjId(String objId) throws NGFWApplicationException {
        File root = new File(configImportExportConfigFilesDirPath);
        File file = new File(root, objId);
        // With root /cfg, objId "backup.txt" resolves to /cfg/backup.txt and is returned if it is
        // an existing regular file. A directory of that name falls through to the job lookup.
        if(isWithinDirectory(root, file) && file.exists() && file.isFile()) {
            return file;
        }

        // If no file is named objId, look up the job with that id and use its disk file.
        String diskFileName = null;
        ServiceParam param = new ServiceParam().numRefLevels(0);
        // A null record, or a record whose disk file name is null or empty, ends the lookup with
        // null.
        ConfigImpExpJobStatusBase configImpExpJobStatusBase = managementEntityService.getObjectByUuid(ConfigImpExpJobStatusBase.class, objId, param);
        if(configImpExpJobStatusBase != null) {
            diskFileName = configImpExpJobStatusBase.getDiskFileName();
        }

        if(StringUtils.isEmpty(diskFileName)){
            return null;
        }

        // The stored name gets the same containment and regular-file checks as objId, so a record
        // naming a path outside the root is not served.
        file = new File(root, diskFileName);
        if(isWithinDirectory(root, file) && file.exists() && file.isFile()){
            return file;
        }

        return null;
    }

    /**
     * Compares absolute, normalized paths name by name. With root /cfg, /cfg/a.txt passes and
     * /cfg/../etc/x normalizes to /etc/x and fails. /cfg2/x fails because Path.startsWith matches
     * whole names, not characters. /cfg/. normalizes to the root itself and fails the equality
     * test.
     */
    private static boolean isWithinDirectory(File root, File file) {
        Path rootPath = root.getAbsoluteFile().toPath().normalize();
        Path filePath = file.getAbsoluteFile().toPath().normalize();
        return filePath.startsWith(rootPath) && !filePath.equals(rootPath);
    }

    /**
     * Only get() is served by this resource; each entity operation answers 405 Method Not Allowed.
     */
    @Override
    protected EntityList<ConfigImportExportFileInfo> getEntities(Class<ConfigImportExportFileInfo> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // Call not allowed
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected ConfigImportExportFileInfo getEntity(Class<ConfigImportExportFileInfo> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // Call not allowed
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected ConfigImportExportFileInfo createEntity(Class<ConfigImportExportFileInfo> entityClass, ConfigImportExportFileInfo object, ServiceParam serviceParam) throws NGFWApplicationException {
        // Call not allowed
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected ConfigImportExportFileInfo updateEntity(Class<ConfigImportExportFileInfo> entityClass, ConfigImportExportFileInfo object, ServiceParam serviceParam) throws NGFWApplicationException {
        // Call not allowed
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void deleteEntity(Class<ConfigImportExportFileInfo> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        // Call not allowed
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
