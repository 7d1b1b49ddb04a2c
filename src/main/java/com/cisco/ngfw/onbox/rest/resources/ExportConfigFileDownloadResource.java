/*
 * Serves the exported configuration as a downloadable attachment named config.txt. A GET builds
 * its file entity from a decrypted copy of the stored export file. HEAD answers from the stored
 * file as is and fails with 410 Gone when no export exists. Both pass through
 * configureRepresentation, which sets the attachment disposition, UTF-8, octet-stream type and the
 * current time as modification date.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.services.ExportConfigFileService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.FileEntity;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import org.restlet.data.CharacterSet;
import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ExportConfigFileDownloadResource provides download of the export configuration file.
 *
 */
@Component
@ApiFileTransfer(download = true)
public class ExportConfigFileDownloadResource extends AbstractFileDownloadResource {

    @Autowired
    private ExportConfigFileService exportConfigFileService;

    @Override
    protected FileEntity getFileEntity() {
        FileEntity fileEntity = new FileEntity();
        Optional<File> file = exportConfigFileService.getFileIfExists();
        // When no export file exists the entity comes back with no file set; only an existing file
        // is decrypted.
        file.ifPresent(f -> fileEntity.setFile(exportConfigFileService.decryptFile(f)));
        return fileEntity;
    }

    @Override
    protected boolean deleteFileOnReleaseRepresentation() {
        // Answers true here, where the generic file download resource answers false.
        return true;
    }

    @Override
    public Representation head() throws ResourceException {
        FileEntity fileEntity = new FileEntity();
        Optional<File> file = exportConfigFileService.getFileIfExists();
        // HEAD does not decrypt, so it only checks presence and describes the stored file.
        fileEntity.setFile(file.orElseThrow(() -> new ResourceException(Status.CLIENT_ERROR_GONE)));
        return getRepresentation(fileEntity);
    }

    @Override
    protected Representation configureRepresentation(Representation representation) {
        final Disposition disposition = new Disposition(Disposition.TYPE_ATTACHMENT);
        disposition.setFilename("config.txt");
        representation.setCharacterSet(CharacterSet.UTF_8);
        representation.setMediaType(MediaType.APPLICATION_OCTET_STREAM);
        representation.setDisposition(disposition);
        // The modification date is the time of the request, not of the file.
        representation.setModificationDate(new Date());
        return representation;
    }

    private Representation getRepresentation(FileEntity fileEntity) {
        try {
            Representation representation = toRepresentation(fileEntity);
            return configureRepresentation(representation);
        } catch (IOException e) {
            // An IOException while building the representation surfaces as an application error
            // with key GENERAL.unknownError.
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

}
