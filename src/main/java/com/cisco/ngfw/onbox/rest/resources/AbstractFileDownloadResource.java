/*
 * Serves a file that a subclass locates, answering GET and HEAD and refusing the other methods
 * with 405. get and head both ask getFileEntity for the file and send files with a gzip signature
 * as octet-stream attachments under their own name. Other files go through toRepresentation and
 * then through the subclass's configureRepresentation. Only get consults
 * deleteFileOnReleaseRepresentation, which lets the file be removed once the response has been
 * written.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FileEntity;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  abstract class AbstractFileDownloadResource extends ServerResource {
    private static Logger logger = LoggerFactory.getLogger(FileDownloadResource.class);

    /**
     * A missing file redirects to the not-found page and returns null, and a null entity or null
     * file also returns null.
     */
    public Representation get() throws ResourceException {
        try {
            Representation response = null;
            FileEntity fileEntity = getFileEntity();
            if(fileEntity != null && fileEntity.getFile() != null) {
                File file = fileEntity.getFile();
                if (!file.exists()) {
                    logger.error("Unable to locate file");
                    this.getResponse().redirectTemporary("/#/not-found");
                } else if (isGZCompressed(file)) {
                    response = convertGZFile(file);
                } else {
                    response = toRepresentation(fileEntity.getFile());
                    response = configureRepresentation(response);
                }
            }
            // Only a FileRepresentation supports auto-deletion; any other representation from
            // toRepresentation or configureRepresentation is left alone.
            if(deleteFileOnReleaseRepresentation() && FileRepresentation.class.isInstance(response)) {
                FileRepresentation fileRepresentation = (FileRepresentation)response;
                fileRepresentation.setAutoDeleting(true);
            }
            return response;
        } catch(NGFWApplicationException e) {
            // The application error key decides the status: a VAL.fileNotFound error becomes 404,
            // any other 500.
            if(e.getApplicationException().contains("VAL.fileNotFound")) {
                throw new NGFWResourceException(Status.CLIENT_ERROR_NOT_FOUND, e);
            } else {
                logger.error("Error retrieving file:" + e.getMessage());
                throw new NGFWResourceException(Status.SERVER_ERROR_INTERNAL, e);
            }
        } catch (IOException e) {
            logger.error("Error retrieving file:" + e.getMessage());
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }
    }

    /**
     * Works like get, except that a missing file answers 410 Gone instead of redirecting, every
     * application error maps to 500, and the file is never marked for deletion.
     */
    public Representation head() throws ResourceException {
        try {
            Representation response = null;
            FileEntity fileEntity = getFileEntity();
            if(fileEntity != null && fileEntity.getFile() != null) {
                File file = fileEntity.getFile();
                if (!file.exists()) {
                    logger.error("Unable to locate file");
                    throw new ResourceException(Status.CLIENT_ERROR_GONE);
                } else if(isGZCompressed(file)) {
                    response = convertGZFile(file);
                } else {
                    response = toRepresentation(fileEntity.getFile());
                    response = configureRepresentation(response);
                }
            }

            return response;
        } catch (NGFWApplicationException e) {
            logger.error("Error retrieving file:" + e.getMessage());
            throw new NGFWResourceException(Status.SERVER_ERROR_INTERNAL, e);
        } catch (IOException e) {
            logger.error("Error retrieving file:" + e.getMessage());
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }
    }

    public Representation post(Representation representation) throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    public Representation put(Representation representation) throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    public Representation delete() throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    protected abstract FileEntity getFileEntity() throws NGFWApplicationException;

    protected abstract boolean deleteFileOnReleaseRepresentation();

    protected abstract Representation configureRepresentation(Representation representation);

    /**
     * Reads only the first two bytes and compares them with the gzip magic number 0x1f 0x8b. A
     * file shorter than two bytes leaves nread below 2 and returns false, as does any read error,
     * so such files take the plain branch.
     */
    protected boolean isGZCompressed(File file) {
        InputStream fileInputStream = null; // make sure it's closed
        try {
            fileInputStream = new FileInputStream(file);
            byte[] signature = new byte[2];
            int nread = fileInputStream.read(signature); //read the gzip signature
            return nread == 2 && signature[0] == (byte) 0x1f && signature[1] == (byte) 0x8b;
        } catch (IOException ex) {
            logger.error("unable to read the file", ex);
            return false;
        } finally {
            // closeQuietly also handles the case where opening failed and the stream is still
            // null.
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * An attachment disposition carrying the file name tells the client to save the data under
     * that name rather than display it.
     */
    protected Representation convertGZFile(File file) {
        String filename = file.getName();
        Representation responses = new FileRepresentation(file, MediaType.APPLICATION_OCTET_STREAM);
        responses.setMediaType(MediaType.APPLICATION_OCTET_STREAM);
        Disposition dp = new Disposition(Disposition.TYPE_ATTACHMENT);
        dp.setFilename(filename);
        responses.setDisposition(dp);
        return responses;
    }
}
