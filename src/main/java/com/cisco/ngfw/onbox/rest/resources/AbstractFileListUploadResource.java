/*
 * Handles upload and download of file lists for a FileUploadResource typed on SHAList; subclasses
 * supply where a list lives and how an upload becomes a response. An upload is written into the
 * fileList.location directory after a canonical-path check, then handed to getSHAListObject. A GET
 * resolves the objId attribute through getFileByObjId and sends the file, using the gzip detection
 * and attachment handling of the injected FileDownloadResource, and marks a file representation
 * for deletion.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.filepolicy.SHAList;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

abstract class AbstractFileListUploadResource extends FileUploadResource<SHAList> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractFileListUploadResource.class);

    @Autowired
    protected RestletFileUpload upload;

    @Autowired
    private FileDownloadResource fileDownloadResource;

    @Value("${fileList.location}")
    private String rootDir;

    @Value("${archiveList.location}")
    private String archiveFileLocation;

    @Override
    public String downloadFile (FileItem fileItem, ServiceParam param) {
        return null;
    }

    /**
     * A blank or absent objId answers 400, a lookup error 400 and a null file 404. These
     * ResourceExceptions pass the IOException handler untouched.
     */
    @Override
    public Representation get() throws ResourceException {
        Representation response = null;
        try {
            String objId = getAttribute("objId");
            if (objId != null && !objId.trim().isEmpty()) {
                File file = null;
                try {
                    file = getFileByObjId(objId);
                } catch (NGFWApplicationException e) {
                    throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
                }
                if (file == null) {
                    logger.error("Failed to find disk-file with objId "+objId);
                    throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
                } else if (fileDownloadResource.isGZCompressed(file)) {
                    response = fileDownloadResource.convertGZFile(file);
                } else {
                    response = toRepresentation(file);
                }
                //Delete the file after the client receives it
                if (response instanceof FileRepresentation) {
                    FileRepresentation fileRepresentation = (FileRepresentation)response;
                    fileRepresentation.setAutoDeleting(true);
                }
            } else {
                logger.error("Parameter objId is not specified in the request");
                 throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, "Parameter objId is not specified in the request");
            }
        } catch (IOException e) {
            logger.error("Error retrieving file:"+e.getMessage());
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }
        return response;
    }

    abstract File getFileByObjId(String id) throws NGFWApplicationException;

    abstract RESTResponse getSHAListObject(FileItem uploadedFile, ServiceParam param) throws NGFWApplicationException;

    @Override
    protected Representation processUploadedFile(FileItem uploadedFile, Map<String, String> formFields, ServiceParam param) throws ResourceException {
        Representation response = null;
        RESTResponse restResponse = null;
        try {
            File fileDir = new File(rootDir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // The name is appended by plain concatenation with no separator added. For example,
            // rootDir /data/lists with name a.txt gives /data/listsa.txt, which the check below
            // rejects.
            File file = new File(rootDir+uploadedFile.getName());
            // With rootDir /data/lists/, a name of ../x.txt canonicalizes to /data/x.txt and is
            // refused with 400 before anything is written.
            if (!isInsideDirectory(fileDir, file)) {
                logger.error("Uploaded file name resolves outside of the file list location");
                throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
            }
            uploadedFile.write(file);
            restResponse = getSHAListObject(uploadedFile, param);
            response = toRepresentation(restResponse);
        } catch (NGFWApplicationException ex) {
            throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, ex);
        } catch (ResourceException ex) {
            // Rethrown as is, so the 400 from the path check keeps its status instead of becoming
            // a 500 in the general handler below.
            throw ex;
        } catch (Exception ex) {
            // Anything else, including an IOException from canonicalization or a failed write,
            // becomes a bare 500.
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }
        return response;
    }

    /**
     * Path.startsWith compares whole name elements, so /data/lists2/x is not inside /data/lists.
     * The equality test rejects a name that resolves to the directory itself, such as an empty
     * name.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        File baseDir = dir.getCanonicalFile();
        File target = file.getCanonicalFile();
        return !target.equals(baseDir) && target.toPath().startsWith(baseDir.toPath());
    }
}
