/*
 * Offers the pending changes as a downloadable YAML attachment by overriding the hooks of
 * AbstractFileDownloadResource. getFileEntity wraps the exported file, configureRepresentation
 * sets the media type and attachment filename, and deleteFileOnReleaseRepresentation marks the
 * file for deletion. HEAD requests are refused with 405.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.services.Exporter;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FileEntity;

import java.io.File;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@ApiFileTransfer(download = true)
public class PendingChangesFileDownloadResource extends AbstractFileDownloadResource {

    private final static String FILE_NAME = "pending-changes.yml";

    @Autowired
    @Qualifier("pendingChangesFileExporter")
    private Exporter<File> fileExporter;

    /**
     * Because this override throws at once, a HEAD request never reaches the exporter.
     */
    @Override
    public Representation head() throws ResourceException {
        // we don't support HEAD for pending changes downloads
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected FileEntity getFileEntity() throws NGFWApplicationException {

        // The returned file is marked for deletion through deleteFileOnReleaseRepresentation
        // returning true, so it must not be reused after it has been served.
        File file = fileExporter.export(true);
        FileEntity fileEntity = new FileEntity();
        fileEntity.setFile(file);

        return fileEntity;
    }

    @Override
    protected boolean deleteFileOnReleaseRepresentation() {
        return true;
    }

    @Override
    protected Representation configureRepresentation(Representation representation) {
        representation.setMediaType(MediaType.TEXT_YAML);
        // The attachment disposition and the fixed name pending-changes.yml make clients save the
        // body under that name, whatever the exported file is called on disk.
        Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
        disposition.setFilename(FILE_NAME);
        representation.setDisposition(disposition);
        return representation;
    }
}
