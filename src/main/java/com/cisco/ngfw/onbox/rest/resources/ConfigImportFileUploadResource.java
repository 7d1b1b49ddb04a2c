/*
 * Accepts a multipart upload carrying one configuration file, checks it, and stores it in the
 * configured import/export directory. It answers with the stored file's name, size and
 * modification time. post drives the flow. extractFile checks the directory and free disk space,
 * caps the upload parser's size limit, and splits the form into one file item plus text fields.
 * processUploadedFile then calls saveUploadedFileToDisk and wraps the result in a REST response.
 * The temporary upload item is deleted in post's finally block whether or not processing succeeds,
 * and the five entity hooks at the end all reject with method-not-allowed.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImportExportFileInfo;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.cisco.ngfw.onbox.utils.ConfigFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.lang.StringUtils;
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

@ApiFileTransfer(upload = true)
@Component
@Scope("prototype")
public class ConfigImportFileUploadResource extends EntityResource<ConfigImportExportFileInfo> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigImportFileUploadResource.class);

    /**
     * The only accepted extensions, compared case-insensitively; TEXT_TYPE is matched as a
     * substring of the probed MIME type for txt files.
     */
    private static final String ZIP_EXT = "zip";
    private static final String TXT_EXT = "txt";
    private static final String TEXT_TYPE = "text";

    /**
     * The zone is fixed to UTC in the static block below, so the X pattern ends every formatted
     * time with "Z".
     */
    protected static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Autowired
    protected RestletFileUpload upload;

    /**
     * Bytes held back on the disk; uploads may only use usable space above this reserve.
     */
    @Value("${DiskFileObject.location.diskSpaceThreshold.bytes}")
    private Long diskSpaceThreshold;

    @Value("${ConfigImportExport.config.files}")
    protected String configImportExportConfigFilesDirPath;

    /**
     * Passed to ConfigFileUtils.checkFileCountAndPurge before each file is saved.
     */
    @Value("${ConfigImportExport.max.config.files.count}")
    protected int maxConfigFileCount;

    /**
     * Any exception is rethrown unchanged; the catch exists only so the finally block runs cleanup
     * on every path.
     */
    public Representation post(Representation representation) throws ResourceException {
        FileItem uploadedFile = null;
        try {
            Map<String, String> formFields = new HashMap<>();
            uploadedFile = extractFile(representation, formFields);
            return processUploadedFile(uploadedFile, formFields);
        } catch (Exception e) {
            throw e;
        } finally {
            if (uploadedFile != null) {
                // Deletes only the parser's in-memory or temporary copy; the saved file was
                // already written separately by FileItem.write, so it stays.
                uploadedFile.delete();
            }
        }
    }

    /**
     * Returns exactly one non-form file item, or throws a ResourceException with 400, 500 or 507.
     * Text fields are stored in formFields as UTF-8 strings, and a repeated field name keeps its
     * last value.
     */
    protected FileItem extractFile(Representation representation, Map<String, String> formFields) {
        FileItem uploadedFileItem = null;
        File dir = new File(configImportExportConfigFilesDirPath);
        if (!dir.exists()) {
            boolean status = dir.mkdirs();
            if (!status) {
                LOGGER.error("Failed to mkdirs: {}", dir.getAbsolutePath());
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }
        }

        // Example: 5000 usable bytes with a 1000-byte threshold leave 4000 available. With 800
        // usable bytes the result is 0, and the request is rejected below with 507.
        final long availableSpace =
                        (dir.getUsableSpace() > diskSpaceThreshold.longValue())
                                        ? dir.getUsableSpace() - diskSpaceThreshold.longValue() : 0L;
        if (availableSpace == 0L) {
            LOGGER.error("There is no sufficient disk space to store the uploaded file. The drive has less than 1GB of space left: {} Bytes.", dir.getUsableSpace());
            throw new ResourceException(Status.SERVER_ERROR_INSUFFICIENT_STORAGE);
        }

        // If the disk space left "availableSpace" is less than the maximum upload file size, update it.
        if (availableSpace < upload.getFileSizeMax()) {
            LOGGER.info(
                    "The maxFileUploadSize has been reduced to {} Bytes since the disk drive is almost near the diskSpaceThreshold {}",
                    availableSpace, diskSpaceThreshold);
            upload.setFileSizeMax(availableSpace);
        }

        // The true flag makes the media-type comparison ignore parameters such as the multipart
        // boundary.
        if (representation != null
                        && MediaType.MULTIPART_FORM_DATA.equals(representation.getMediaType(), true)) {

            try {
                List<FileItem> fileItemList = upload.parseRepresentation(representation);
                for (Iterator<FileItem> fileIterator = fileItemList.iterator(); fileIterator
                                .hasNext();) {
                    FileItem fi = fileIterator.next();
                    if (fi.isFormField()) {
                        formFields.put(fi.getFieldName(), fi.getString("UTF-8"));
                    } else {
                        // support only single file uploads per request
                        if (uploadedFileItem != null) {
                            String msg = "Multiple file-item is found in the request";
                            LOGGER.error(msg);
                            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, msg);
                        }
                        uploadedFileItem = fi;
                    }
                }
            } catch (FileUploadBase.FileSizeLimitExceededException ex) {
                LOGGER.error("Failed to upload file. {}", ex.getMessage());
                throw new ResourceException(Status.SERVER_ERROR_INSUFFICIENT_STORAGE);
            } catch (ResourceException ex) {
                throw ex;
            } catch (Exception ex) {
                LOGGER.error("Exception caught: " + ex.getMessage());
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }

            // A form holding only text fields is a client error.
            if (uploadedFileItem == null) {
                String msg = "Request does not contain file-item";
                LOGGER.error(msg);
                throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, msg);
            }
            if (uploadedFileItem.isInMemory()) {
                LOGGER.info("File " + uploadedFileItem.getName()
                                + " successfully loaded in memory, will be copied to the necessary folder from memory");
            } else {
                LOGGER.info("File: " + uploadedFileItem.getName()
                                + " successfully loaded to temporary disk space, will be copied to the necessary folder from this temp location");
            }
        } else {
            String msg = "Request does not carry multipart form data";
            LOGGER.error(msg);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, msg);
        }
        return uploadedFileItem;
    }

    /**
     * Only ResourceException passes through unchanged. Any other Throwable becomes a 500, and the
     * thread's interrupt flag is restored if the cause was an interruption.
     */
    protected Representation processUploadedFile(FileItem uploadedFile,
                    Map<String, String> formFields) throws ResourceException {
        Representation response = null;
        RESTResponse restResponse = null;
        ConfigImportExportFileInfo responseObj = null;
        try {
            responseObj = new ConfigImportExportFileInfo();
            File savedLocalFile = saveUploadedFileToDisk(uploadedFile);
            responseObj.setDiskFileName(savedLocalFile.getName());
            responseObj.setSizeBytes(savedLocalFile.length());
            Date lastModTime = new Date(savedLocalFile.lastModified());
            responseObj.setDateModified(DATE_FORMAT.format(lastModTime));
            restResponse = new RESTResponse(responseObj, getRequest().getResourceRef());
            response = toRepresentation(restResponse);
        } catch (ResourceException e1) {
            LOGGER.error("General Error: " + e1.getMessage());
            throw e1;
        } catch (Throwable e1) {
            LOGGER.error("General Error: " + e1.getMessage());
            if (e1 instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }
        return response;
    }

    /**
     * Validates the name, extension and detected content, then writes the item into the config
     * directory under a name from ConfigFileUtils.getUniqueFileName. It returns that File or
     * throws a ResourceException. On failure the written file is removed.
     */
    public File saveUploadedFileToDisk(FileItem fileItem) {
        if (StringUtils.isEmpty(fileItem.getName())) {
            String msg = "File item does not have a valid file name";
            LOGGER.error(msg);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, msg);
        }

        String name = fileItem.getName() == null ? "" : fileItem.getName().trim();
        // Ensures the allowed character set of a file name.
        if (name.length() > 60
                        || !name.matches("^(sse:)?[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*")) {
            String msg = "File name must be less than or equal to "
                            + "^(sse:)?[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*"
                            + " characters and is alphanumeric with any of the following special characters "
                            + "+, ., -, _" + " : " + name;
            LOGGER.error(msg);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, msg);
        }

        String extension = "";
        if (name != null) {
            // idx > 0 ignores a leading dot, and idx < length - 1 requires a non-empty extension.
            // So "set.tar.zip" yields "zip", while "file." yields "" and is rejected.
            int idx = name.lastIndexOf('.');
            if (idx > 0 && idx < name.length() - 1) {
                extension = name.substring(idx + 1);
            }
        }
        if (!ZIP_EXT.equalsIgnoreCase(extension) && !TXT_EXT.equalsIgnoreCase(extension)) {
            String msg = "File name extension must be either zip or txt: " + name;
            LOGGER.error(msg);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, msg);
        }

        File dir = new File(configImportExportConfigFilesDirPath);
        String diskFileName = null;
        try {
            // check and purge if the directory holds more than the allowed number of config files.
            ConfigFileUtils.checkFileCountAndPurge(dir, maxConfigFileCount);
            diskFileName = ConfigFileUtils.getUniqueFileName(dir, name);
        } catch (Throwable e) {
            LOGGER.error("Error resolving disk-file-name", e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        }

        File file = new File(dir, diskFileName);
        boolean success = false;

        try {
            // Re-creates the directory in case it disappeared after extractFile checked it.
            if (!dir.exists()) {
                boolean status = dir.mkdirs();
                if (!status) {
                    LOGGER.error("Faile to mkdirs: {}", dir.getAbsolutePath());
                    throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
                }
            }
            // Requires free space of twice the item's size. For example, a 10 MB item needs 20 MB
            // free in the directory.
            if (dir.getFreeSpace() < fileItem.getSize() * 2) {
                LOGGER.error("Insufficient disk space in directory: {}", dir.getAbsolutePath());
                throw new ResourceException(Status.SERVER_ERROR_INSUFFICIENT_STORAGE);
            }
            fileItem.write(file);

            // probeContentType may return null, which counts as invalid. A zip name needs a MIME
            // type containing "zip", and a txt name needs one containing "text", such as
            // "text/plain".
            String contentType = Files.probeContentType(file.toPath());
            if (contentType != null
                    && ((ZIP_EXT.equalsIgnoreCase(extension) && contentType.contains(ZIP_EXT))
                            || (TXT_EXT.equalsIgnoreCase(extension) && contentType
                                    .contains(TEXT_TYPE)))) {
                success = true;
            }
            if (!success) {
                LOGGER.error("invalid file content, file is not a text file or a zip file: {}",
                        file.getAbsolutePath());
                throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
            }
        } catch (ResourceException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.error("error write to file ", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
        } finally {
            // Runs on every failure after the write starts, including a content mismatch, so a
            // rejected upload does not remain in the directory.
            if (!success && file.exists()) {
                file.delete();
            }
        }

        return file;
    }

    /**
     * Listing, reading, creating, updating and deleting entities all answer 405 here; uploads are
     * served only through post.
     */
    protected EntityList<ConfigImportExportFileInfo> getEntities(
            Class<ConfigImportExportFileInfo> entityClass, Collection<String> sortBy,
            Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected ConfigImportExportFileInfo getEntity(Class<ConfigImportExportFileInfo> entityClass,
            String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected ConfigImportExportFileInfo createEntity(Class<ConfigImportExportFileInfo> entityClass,
            ConfigImportExportFileInfo object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected ConfigImportExportFileInfo updateEntity(Class<ConfigImportExportFileInfo> entityClass,
            ConfigImportExportFileInfo object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    protected void deleteEntity(Class<ConfigImportExportFileInfo> entityClass, String uuid,
            ServiceParam serviceParam) throws NGFWApplicationException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
