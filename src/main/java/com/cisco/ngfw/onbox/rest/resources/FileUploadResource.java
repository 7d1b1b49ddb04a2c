/*
 * Base resource for endpoints that take one file through a multipart POST and answer with a
 * FileUploadStatus. post calls extractFile, which caps the upload size by the disk space above a
 * threshold, validates every part's name, and keeps form fields plus the part named fileToUpload.
 * processUploadedFile passes that part to the subclass's downloadFile and puts the returned string
 * in the status's fileName. The parsed item is deleted in a finally block whatever the outcome, so
 * subclasses must copy its content inside downloadFile. The generic list, get, create, update and
 * delete operations answer 405 Method Not Allowed.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FileUploadStatus;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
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
public abstract class FileUploadResource<T extends IdEntity>
        extends EntityResource<T> {
    private static Logger logger = LoggerFactory.getLogger(FileUploadResource.class);

    /**
     * extractFile may lower this parser's maximum file size by calling setFileSizeMax on this
     * injected instance; the shown code never raises it back.
     */
    @Autowired
    private RestletFileUpload upload;

    /**
     * Drive whose usable space is checked before parsing. If this or the threshold is null, the
     * space check is skipped.
     */
    @Value("${UploadFileTop.location}")
    private String rootDir;

    /**
     * Bytes of usable space to keep free on rootDir's drive; only space above this counts as room
     * for an upload.
     */
    @Value("${DiskFileObject.location.diskSpaceThreshold.bytes}")
    private Long diskSpaceThreshold;

    /**
     * The catch rethrows unchanged, so the finally is what matters: it deletes the item's
     * temporary storage after success or failure. If extractFile throws, uploadedFile is still
     * null and nothing is deleted.
     */
    public Representation post(Representation representation)
            throws ResourceException {
        Representation response = null;
        ServiceParam param = getServiceParam();
        FileItem uploadedFile = null;
        try {
            Map<String, String> formFields = new HashMap<>();
            uploadedFile = extractFile(representation, formFields);
            response = processUploadedFile(uploadedFile, formFields, param);
            return response;
        } catch (Exception e) {
            throw e;
        } finally {
            if (uploadedFile != null) {
                uploadedFile.delete();
            }
        }
    }

    /**
     * A null uploadedFile, which extractFile returns when no fileToUpload part came, fails at
     * getName and is reported as 500 by the generic catch.
     */
    protected Representation processUploadedFile(final FileItem uploadedFile,
            final Map<String, String> formFields, final ServiceParam param)
            throws ResourceException {
        Representation response = null;
        RESTResponse restResponse = null;
        FileUploadStatus objectClass = null;
        try {
            objectClass = new FileUploadStatus();
            // downloadFile is evaluated before invoke. A ResourceException it throws therefore
            // passes through the first catch unchanged, while reflection failures or other
            // exceptions become 500.
            final Method method = objectClass.getClass().getMethod("setFileName", String.class);
            logger.info("Uploaded file: " + uploadedFile.getName() +
                    " is being copied to the necessary location from the internal uploaded space");
            method.invoke(objectClass, downloadFile(uploadedFile, param));
            restResponse = new RESTResponse(objectClass, getRequest().getResourceRef());
            response = toRepresentation(restResponse);
            return response;
        } catch (ResourceException e1) {
            logger.error("General Error: " + e1.getMessage());
            throw e1;
        } catch (Exception e1) {
            logger.error("General Error: " + e1.getMessage());
            if (e1 instanceof InterruptedException) {
                // Restores the interrupt flag before converting, so code up the stack can still
                // see the interruption.
                Thread.currentThread().interrupt();
            }
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }
    }

    /**
     * Subclasses put the uploaded item where it belongs and return the string that is passed
     * unchanged to setFileName for the response.
     */
    public abstract String downloadFile(FileItem uploadedFile, ServiceParam param);

    /**
     * Like the four overrides that follow, this refuses the generic entity operation with 405.
     */
    protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy,
            Long start, Long limit, ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    /**
     * Form fields normally carry no file name (null) and pass. After trimming, a name must start
     * with a word character and use only word characters, dots, plus signs and hyphens. Example:
     * report_v2.txt passes, while .hidden or a b.txt get 422, and an all-blank name gets 400. Only
     * the trimmed copy is checked; the item keeps its own name.
     */
    protected void validateFilename(final FileItem fileToUpload)
            throws ResourceException {
        if (null == fileToUpload.getName()) {
            return;
        }
        String filename = fileToUpload.getName().trim();
        if (0 == filename.length()) {
            logger.error("Filename is invalid (all blank chars or empty filename). File discarded.");
            throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "VAL.invalidFileName");
        }
        if (!filename.matches("^\\w[\\w\\.+-]*$")) {
            logger.error("Filename includes invalid chars. File discarded.");
            MessageData msgData = new MessageData("VAL.invalidFileName", new String[] {});
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(),
                    msgData.getMessage(), msgData.getMessage());
        }
    }

    protected FileItem extractFile(final Representation representation,
            final Map<String, String> formFields) {
        FileItem fileToUpload = null;

        //
        // Reduce the maxFileUploadSize when the drive is close to the disk space threshold
        //
        if (rootDir != null && diskSpaceThreshold != null) {
            final File dir = new File(rootDir);
            // A missing directory is reported as a server fault (500), not treated as zero space.
            if (!dir.exists()) {
                logger.error("Directory {} must always exist.", dir.getAbsolutePath());
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }
            // Example: with 5 GB usable and a 1 GB threshold, availableSpace is 4 GB, and a 10 GB
            // parser limit is lowered to 4 GB. Usable space at or below the threshold gives 0 and
            // fails with 507 before any parsing.
            final long availableSpace = dir.getUsableSpace() > diskSpaceThreshold ?
                    (dir.getUsableSpace() - diskSpaceThreshold.longValue()) : 0L;
            if (availableSpace == 0L) {
                logger.error("There is no sufficient disk space to store the uploaded file. " +
                        "The drive has less than 1GB of space left: {} Bytes.",
                        dir.getUsableSpace());
                throw new ResourceException(Status.SERVER_ERROR_INSUFFICIENT_STORAGE);
            } else if (availableSpace < upload.getFileSizeMax()) {
                logger.info("The maxFileUploadSize has been reduced to {} Bytes since the disk drive " +
                        "is almost near the diskSpaceThreshold {}",
                        availableSpace, diskSpaceThreshold);
                upload.setFileSizeMax(availableSpace);
            }
        }

        //
        // Request is parsed by the handler which generates a
        // list of FileItems
        //
        if ((representation != null)
                && (MediaType.MULTIPART_FORM_DATA.equals(
                        representation.getMediaType(), true))) {
            try {
                List<FileItem> fileItemList = upload.parseRepresentation(representation);

                Iterator<FileItem> fileIterator = fileItemList.iterator();

                // Every part, field or file, goes through validateFilename, so one badly named
                // file part fails the whole request. Only a part whose field name is fileToUpload
                // is kept; if several have it, the last one wins.
                while (fileIterator.hasNext()) {
                    FileItem fi = fileIterator.next();
                    validateFilename(fi);
                    // Parse files and fields
                    if (fi.isFormField()) {
                        formFields.put(fi.getFieldName(), fi.getString("UTF-8"));
                    } else if (fi.getFieldName().equals("fileToUpload")) {
                        fileToUpload = fi;
                    }
                }
            } catch (FileUploadBase.FileSizeLimitExceededException ex) {
                logger.error("Failed to upload file. {}", ex.getMessage());
                throw new ResourceException(Status.SERVER_ERROR_INSUFFICIENT_STORAGE);
            } catch (ResourceException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.error("Exception caught: " + ex.getMessage());
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }

            //
            // If a file was uploaded, report where it was loaded.
            //

            if (null != fileToUpload) {
                if (fileToUpload.isInMemory()) {
                    logger.info("File " + fileToUpload.getName() + " successfully loaded in memory, " +
                            "will be copied to the necessary folder from memory");
                } else {
                    logger.info("File: " + fileToUpload.getName() + " successfully loaded to temporary " +
                            "disk space, will be copied to the necessary folder from this temp location");
                }
            } else {
                logger.warn("Error loading file in memory/temp disk space");
            }

        } else {
            logger.error("No files provided");
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }
        return fileToUpload;
    }
}
