/*
 * Stores an uploaded multipart file under a configured root directory with a generated name and
 * serves stored files back by that name. The upload path builds a time-based UUID name that keeps
 * the original extension. It refuses the write when usable space minus a reserved margin is below
 * the file size, and deletes a partly written file on failure. The read path resolves the
 * requested id inside the root, rejecting any canonical path that escapes it. Ids that are not
 * disk names fall back to a DiskFileObject lookup by UUID.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.fasterxml.uuid.Generators;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * UploadResource saves the uploaded file to a specified location on disk and returns a
 * handle to the file that was uploaded. (Handle is also referred to as objId)
 * Handle is a disk file name
 * This can be used in a field of a domain object to reference an existing file uploaded to disk.
 * During the entity create call such a field will be represented by a File.
 *
 */

@Component
@Scope("prototype")
@ApiFileTransfer(upload = true, download = true)
public class DiskFileUploadDownloadResource extends FileUploadResource<DiskFileObject> {

    private Logger logger = LoggerFactory.getLogger(DiskFileUploadDownloadResource.class);

    @Value("${DiskFileObject.location}")
    private String rootDir;

    /**
     * Bytes kept free for other I/O; subtracted from usable space before comparing against the
     * upload size.
     */
    @Value("${DiskFileObject.location.diskSpaceThreshold.bytes}")
    private Long diskSpaceThreshold;

    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Override
    public String downloadFile(FileItem fileItem, ServiceParam param) {
        // A null item is answered with 400 Bad Request before anything touches the disk.
        if (fileItem == null) {
            logger.error("No file is uploaded with field-name fileToUpload in the requst");
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "No file is uploaded with field-name fileToUpload");
        }

        String name = fileItem.getName();
        String extension = "";
        // Only the text from the last dot on is kept as the extension: "backup.tar.gz" gives
        // ".gz". A leading-dot name such as ".profile" gives none because idx must be above 0, and
        // the lone dot of "file." is dropped by the length check.
        if (name != null) {
            int idx = name.lastIndexOf('.');
            if (idx > 0)
                extension = name.substring(idx);
            if (extension.length() == 1)
                extension = "";
        }
        // The base name comes from a time-based UUID; only the extension is taken from the
        // client's file name.
        UUID uuid = Generators.timeBasedGenerator().generate();
        String diskFileName = uuid.toString() + extension;
        File dir = new File(rootDir);
        File file = new File(dir, diskFileName);
        boolean success = false;
        try {
            if (!dir.exists()) {
                boolean status = dir.mkdirs();
                if (!status) {
                    logger.error("Failed to mkdirs: {}", dir.getAbsolutePath());
                    throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
                }
            }

            logger.info("Uploaded file is of size {} bytes.  Disk has {} space available. {} are reserved for other io.",  fileItem.getSize(), dir.getUsableSpace(), diskSpaceThreshold);
            // Example: 1000 MB usable with a 200 MB reserve leaves 800 MB, so a 900 MB upload
            // fails with 507 Insufficient Storage.
            if (dir.getUsableSpace() - diskSpaceThreshold < fileItem.getSize()) {
                logger.error("Insufficient disk space in directory: {}", dir.getAbsolutePath());
                throw  new ResourceException(Status.SERVER_ERROR_INSUFFICIENT_STORAGE);
            }

            fileItem.write(file);
            success = true;
        } catch (ResourceException e) {
            // ResourceExceptions from the checks above are rethrown as they are; without this
            // clause the general catch below would turn the 507 into a plain 500.
            throw e;
        } catch (Exception e) {
            file.delete();
            logger.error("error write to file ", e);
            // An interrupted write restores the thread's interrupt flag before the failure is
            // reported as 500.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        } finally {
            // Runs on every unsuccessful exit to delete a partly written file; on success the
            // returned disk name is what a later GET takes as objId.
            if (success == false && file.exists())
                file.delete();
        }
        return diskFileName;
    }

    @Override
    public Representation get() throws ResourceException {
        Representation response = null;
        String objId = getAttribute("objId");
        if (objId == null || objId.trim().isEmpty()) {
            logger.error("Parameter objId is not specified in the request");
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Parameter objId is not specified in the request");
        }

        try {
            File file = null;
            try {
                 // An application error from the fallback lookup is reported as 400 rather than
                 // 500.
                 file = getFileByObjId(objId);
            } catch (NGFWApplicationException e) {
                throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
            }
            if (file == null) {
                logger.error("Failed to find disk-file with objId " + objId);
                getResponse().redirectTemporary("/#/not-found");
            }
            response = toRepresentation(file);
        } catch (IOException e) {
            logger.error("Error retrieving file:" + e.getMessage());
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }

        return response;
    }

    /**
     * Gets a local file based on an unique ID.
     *
     * @param objId
     *            id of file as stored in db or disk
     *
     * @return A local copy of file from disk or from db.
     *
     * @throws NGFWApplicationException
     *             Any application {@link Exception}.
     */
    private File getFileByObjId(final String objId) throws NGFWApplicationException {
        File root = new File(rootDir);
        File file = new File(root, objId);
        // Canonical resolution removes ".." segments and follows symbolic links, so an objId such
        // as "../x" resolves outside the root and yields null.
        if (!isWithinRoot(root, file)) {
            logger.error("Requested disk-file is outside of {}", root.getAbsolutePath());
            return null;
        }
        if (file.exists() && file.isFile()) {
            return file;
        }

        // if old file id is send,
        final ServiceParam param = new ServiceParam().numRefLevels(0);

        // Ids that are not a file in the root are tried as a DiskFileObject UUID, fetched with no
        // referenced objects, and its stored disk name is checked against the root again.
        final DiskFileObject obj = configurationEntityService.getObjectByUuid(DiskFileObject.class, objId, param);
        if (obj == null) {
            return null;
        }

        file = new File(root, obj.getDiskFileName());
        if (isWithinRoot(root, file) && file.exists() && file.isFile()) {
            return file;
        }
        return null;
    }

    private static boolean isWithinRoot(final File root, final File file) {
        try {
            // Path.startsWith compares whole name elements, so "/data/files2" does not count as
            // inside "/data/files"; if either path cannot be resolved the file is treated as
            // outside.
            return file.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

}
